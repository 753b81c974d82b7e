/*
 * Shows a paged list of questions for one category and reports the question the user picks. The
 * category id and name travel in the fragment arguments and are read in onCreate before the view
 * exists. Loading follows the same loop as the categories screen: offset 0 first, then the adapter
 * calls updateList for later pages, and each response is appended to the shared list. Picking a
 * question or pressing close pops two back-stack entries, this screen and the categories screen
 * added before it, and a pick also posts a QuestionEvent with the question name on the default
 * EventBus.
 */
package com.welratec.android.chat.question;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welratec.android.R;
import com.welratec.android.base.BaseRestFragment;
import com.welratec.android.bus.QuestionEvent;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.pojo.response.question.DataItem;
import com.welratec.android.utils.ErrorUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class QuestionFragment extends BaseRestFragment implements IdeasAdapter.Listener {

    private final CompositeDisposable disposable = new CompositeDisposable();
    private IdeasAdapter adapter;
    private View view;

    private final List<DataItem> list = new ArrayList<>();
    /**
     * Set from the arguments in onCreate; stays 0 when there are no arguments.
     */
    private int categoryId;
    private String category;

    /**
     * categoryId is sent with every question request. category is shown as the screen title.
     */
    public static QuestionFragment newInstance(int categoryId, String category) {
        // Keeping the values in an arguments Bundle lets them survive the fragment being
        // recreated; the keys must match those read in onCreate.
        QuestionFragment fragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putInt("CATEGORY_NUMBER", categoryId);
        args.putString("CATEGORY_NAME", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, categoryId stays 0 and category stays null, so the title falls back
        // to the app name.
        if (getArguments() != null) {
            categoryId = getArguments().getInt("CATEGORY_NUMBER");
            category = getArguments().getString("CATEGORY_NAME");
        }
    }

    @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_question_ideas_list, container, false);
            ((TextView) view.findViewById(R.id.tvLeft)).setText(category == null ? getString(R.string.app_name) : category);
            view.findViewById(R.id.icBack).setOnClickListener(view -> getFragmentManager().popBackStack());
            // Close pops two entries, leaving both this screen and the categories list beneath it.
            view.findViewById(R.id.icIconRight).setOnClickListener(view -> {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack();
                fragmentManager.popBackStack();
            });
            initAdapters();
            // Hides the rl_text view in this shared layout.
            view.findViewById(R.id.rl_text).setVisibility(View.GONE);
            ErrorUtils.checkInternetConnection(() -> fillQuestions(0), getContext());
        }
        return view;
    }

    @Override public void onDestroy() {
        disposable.dispose();
        disposable.clear();
        super.onDestroy();
    }

    private void fillQuestions(int offset) {
        // Each page holds up to 10 questions of the chosen category, starting at offset.
        disposable.add(Api.getInstance().question().getListQuestions(categoryId, offset, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Appends rather than replaces, so the list grows with each page and the
                    // adapter's last-row check compares the full count with total.
                    this.list.addAll(response.getData());
                    adapter.setTotal(response.getPagination().getTotal());
                    adapter.setList(this.list);
                    adapter.notifyDataSetChanged();
                }, throwable -> {
                }));
    }

    private void initAdapters() {
        RecyclerView rv = view.findViewById(R.id.recycler_view);
        // No icons are ever set on this adapter, so every row hides its icon.
        adapter = new IdeasAdapter(list, this, false);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);
    }

    @Override public void onItemClick(DataItem data) {
        // Two pops go back past the categories screen to whatever was below it.
        getFragmentManager().popBackStack();
        getFragmentManager().popBackStack();
        // Posted after the pops, so the name is delivered to whichever subscriber is registered on
        // the default bus.
        EventBus.getDefault().post(new QuestionEvent(data.getName()));
    }

    @Override public void updateList(int offset) {
        ErrorUtils.checkInternetConnection(() -> fillQuestions(offset), getContext());
    }
}
