/*
 * Lists the psychic's earnings in pages of 50 and lets EarningsAdapter ask for the next page
 * through getEarnings. list and total live on the fragment and outlive its views. The adapter is
 * built on the first response and shares list, so each response appends to list, pushes the latest
 * total to the adapter and redraws. Requests go into the base class's disposables; a failed one
 * shows an error dialog and keeps the pages already loaded.
 */
package com.welratec.android.psychic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welratec.android.R;
import com.welratec.android.base.BaseRestFragment;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.pojo.response.common.get_earnings_pojo.Datum;
import com.welratec.android.utils.DialogUtils;
import com.welratec.android.utils.ErrorUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ViewMyEarningsFragment extends BaseRestFragment implements EarningsAdapter.Listener {

    private EarningsAdapter adapter;
    private RecyclerView recyclerView;
    private List<Datum> list;
    private long total;

    public ViewMyEarningsFragment() {
        // Created once per fragment, so loaded pages survive the view being rebuilt.
        list = new ArrayList<>();
        total = 0;
    }

    public static ViewMyEarningsFragment newInstance() {
        return new ViewMyEarningsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_my_earnings, container, false);

        view.findViewById(R.id.ibBack).setOnClickListener(v -> getFragmentManager().popBackStack());

        recyclerView = view.findViewById(R.id.recycler_earnings);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The first page always starts at offset 0. A view made again for this fragment shows
        // the pages it already holds.
        if (adapter != null) recyclerView.setAdapter(adapter);
        else ErrorUtils.checkInternetConnection(() -> getEarnings(0), getContext());

        return view;
    }

    @Override
    public void getEarnings(int offset) {
        try {
            // offset is 0 for the first page or comes from the adapter's paging; the size of 50
            // matches the step the adapter adds to its offset.
            getDisposables().add(Api.getInstance().common()
                    .getEarnings(offset, 50)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> {
                                // Refreshed from each page, so a changed server total moves the
                                // adapter's stopping point.
                                this.total = response.getPagination().getTotal();
                                // Built on the first response rather than in onCreateView, so it
                                // starts with the real total.
                                if (adapter == null) {
                                    adapter = new EarningsAdapter(list, ViewMyEarningsFragment.this, total);
                                    recyclerView.setAdapter(adapter);
                                }
                                // Appends instead of replacing because the adapter holds this same
                                // list; after the second page, 50 items become 100 and the adapter
                                // shows 100.
                                this.list.addAll(response.getData());
                                adapter.updateTotal(total);
                                adapter.notifyDataSetChanged();
                            },
                            error -> DialogUtils.INSTANCE.infoDialog(getContext(), getString(R.string.unknown_error), R.string.error)));
        } catch(Throwable t) {
            t.getMessage();
        }
    }
}
