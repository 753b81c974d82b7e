/*
 * Shows one tab of the user list: position 0 fetches users ordered by "rating", and any other
 * position fetches them by "newest". getPsychics loads the first page from Const.START_OFFSET and
 * builds a new adapter with the server's total. The adapter then calls back into loadMorePsychics
 * with an offset to append further pages of Const.LIMIT items. The parent pager fragment is told
 * through Listener when the first load ends, so it can hide its refresh spinner. Every request is
 * added to one CompositeDisposable that is disposed in onDestroy, and tapping a user opens a
 * description screen that receives that user as JSON.
 */
package com.welratec.android.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welratec.android.App;
import com.welratec.android.R;
import com.welratec.android.base.BaseToolbarFragment;
import com.welratec.android.rest.Api;
import com.welratec.android.rest.pojo.response.user.FullUser;
import com.welratec.android.utils.Const;
import com.welratec.android.utils.ErrorUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's Listener: the adapter reports taps and requests for more rows through
 * clickPsychic and loadMorePsychics.
 */
public class PsychicsFragment extends BaseToolbarFragment
        implements PsychicsAdapter.Listener {
    private PsychicsAdapter adapter;
    /**
     * Shared with the adapter: getPsychics swaps in the server's first page, and loadMorePsychics
     * appends to whatever list is current.
     */
    private List<FullUser> list = new ArrayList<>();
    private final CompositeDisposable disposable = new CompositeDisposable();

    private RecyclerView recyclerView;
    /**
     * Tab index from the arguments; it stays 0, and so picks rating order, when no arguments were
     * set.
     */
    private int position;
    private Listener listener;
    private String order;

    /**
     * Passes the tab index through the arguments Bundle so it is still there when the system
     * recreates the fragment.
     */
    public static PsychicsFragment newInstance(int position) {
        PsychicsFragment fragment = new PsychicsFragment();

        Bundle args = new Bundle();
        args.putInt(Const.POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(Const.POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_psychic_list,container, false);
        // The cast requires this fragment to be a child of PsychicsPagerFragment; any other parent
        // throws ClassCastException, while no parent leaves listener null, which both callbacks
        // check for.
        listener = (PsychicsPagerFragment)getParentFragment();
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Loads on every view creation, so a new pager adapter or a rebuilt view always starts
        // again from the first page.
        getPsychics();
        return view;
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    public interface Listener {
        void stopRefresh();
    }

    public void getPsychics(){
        // This mapping must match the one in loadMorePsychics so later pages keep the first page's
        // order.
        if (position == 0)
            order = "rating";
        else
            order = "newest";

        disposable.add(Api.getInstance()
                .user().getListPsychics(
                        Const.START_OFFSET,
                        Const.LIMIT,
                        order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            // The list is replaced here, while loadMorePsychics appends to it.
                            list = result.getListFullUser();
                            adapter = new PsychicsAdapter(
                                    list,
                                    PsychicsFragment.this,
                                    result.getPagination().getTotal());

                            recyclerView.setAdapter(adapter);
                            if (listener != null)
                                listener.stopRefresh();
                        },
                        error -> {
                            String message = error.getMessage();
                            Log.d(TAG, "getPsychics: " + message);
                            if (listener != null)
                                listener.stopRefresh();

                            // Only the no-connection message gets a dialog, whose retry action
                            // calls getPsychics again; every other error is just logged after the
                            // spinner is stopped.
                            if(message != null && message.equals(Const.MESSAGE_NO_CONNECTION)) {
                                Log.d(TAG, "requestData: showNoConnectionDialog");
                                App.getInstance().showNoConnectionDialog(
                                        PsychicsFragment.this::getPsychics,
                                        null,
                                        getContext());
                            }
                        }
                ));
    }

    @Override
    public void clickPsychic(FullUser psychic) {
        Gson gson = new Gson();
        // The description fragment takes the user as a JSON string, so it is serialized here with
        // Gson; the screen is added over containerTop and put on the back stack so Back returns to
        // this list.
        String psychicString = gson.toJson(psychic, FullUser.class);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.containerTop, PsychicsDescriptionFragment.newInstance(psychicString))
                .addToBackStack(null)
                .commit();

    }

    @Override
    public void loadMorePsychics(int offset) {
        // The request is built inside the callback handed to ErrorUtils.checkInternetConnection
        // rather than sent straight away.
        ErrorUtils.checkInternetConnection(
                () -> {
                    if (position == 0)
                        order = "rating";
                    else
                        order = "newest";

                    disposable.add(Api.getInstance()
                            .user().
                                    getListPsychics( offset, Const.LIMIT, order)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    result -> {
                                        // Appends to the same list object that getPsychics handed
                                        // to the adapter, then asks the adapter to redraw;
                                        // failures here are only logged, with no retry dialog.
                                        list.addAll(result.getListFullUser());
                                        adapter.notifyDataSetChanged();
                                    },
                                    error -> Log.d(TAG, "error = " + error.getMessage())
                            ));
                },
                getContext());
    }
}
