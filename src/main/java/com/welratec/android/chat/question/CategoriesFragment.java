/*
 * Shows a paged list of question categories and opens the questions of the one the user taps. On
 * first view creation it inflates the layout, builds an IdeasAdapter over the shared list and,
 * after a connectivity check, loads the page at offset 0. Each response is appended to that list,
 * and the total, the list and the icons are pushed into the adapter before a full redraw. The
 * adapter calls updateList when its last row is bound and more items remain, which loads the next
 * page the same way. Requests are collected in one CompositeDisposable that is released in
 * onDestroy.
 */
package com.welratec.android.chat.question;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welratec.android.R;
import com.welratec.android.base.BaseRestFragment;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.pojo.response.question.DataItem;
import com.welratec.android.utils.ErrorUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class CategoriesFragment extends BaseRestFragment implements IdeasAdapter.Listener {

    private final CompositeDisposable disposable = new CompositeDisposable();
    private IdeasAdapter adapter;
    /**
     * Cached root view: when the fragment comes back from the back stack, onCreateView returns it
     * as is, so the list is neither inflated nor reloaded again.
     */
    private View view;

    /**
     * The same instance is handed to the adapter, and pages are appended to it, so earlier pages
     * stay on screen.
     */
    private final List<DataItem> list = new ArrayList<>();

    public static CategoriesFragment newInstance() {
        return new CategoriesFragment();
    }


    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                                @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_question_ideas_list, container, false);
            ((TextView) view.findViewById(R.id.tvCenter)).setText(R.string.question_ideas);
            view.findViewById(R.id.icBack).setVisibility(View.GONE);
            // The right-hand icon closes this screen by popping it off the back stack.
            view.findViewById(R.id.icIconRight).setOnClickListener(view -> getFragmentManager().popBackStack());
            initAdapters();
            // The first page always starts at offset 0; later offsets come from the adapter
            // through updateList.
            ErrorUtils.checkInternetConnection(() -> fillCategories(0), getContext());
        }
        return view;
    }

    @Override public void onDestroy() {
        // Disposing cancels pending requests, so no response touches the adapter or list after the
        // fragment is destroyed.
        disposable.dispose();
        disposable.clear();
        super.onDestroy();
    }

    private void initAdapters() {
        RecyclerView rv = view.findViewById(R.id.recycler_view);
        // false keeps the arrow icon visible on every category row.
        adapter = new IdeasAdapter(list, this, false);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);
    }

    @Override public void onItemClick(DataItem dataItem) {
        // add rather than replace leaves this fragment underneath, and addToBackStack lets a back
        // press reveal it again with its cached view.
        Objects.requireNonNull(getFragmentManager()).beginTransaction()
                .add(R.id.containerTop, QuestionFragment.newInstance(dataItem.getId(), dataItem.getName()))
                .addToBackStack(null).commit();
    }

    @Override public void updateList(int offset) {
        ErrorUtils.checkInternetConnection(() -> fillCategories(offset), getContext());
    }

    private void fillCategories(int offset) {
        // Asks for 10 categories starting at offset; the adapter raises its offset by the same 10
        // for each further page.
        disposable.add(Api.getInstance().question().getListCategories(offset, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    this.list.addAll(response.getData());
                    adapter.setTotal(response.getPagination().getTotal());
                    adapter.setList(this.list);
                    // Icons are matched to rows by position, so only the first seven categories
                    // get one; from the eighth row on the adapter hides the icon.
                    adapter.setIcons(Arrays.asList(R.drawable.ic_horoscope_love, R.drawable.ic_user, R.drawable.ic_horoscope_sun, R.drawable.ic_education, R.drawable.ic_horoscope_career,R.drawable.ic_horoscope_money,R.drawable.ic_business));
                    // Redraws every row, because both the list contents and the total may have
                    // changed.
                    adapter.notifyDataSetChanged();
                }, throwable -> {
                }));

    }
}
