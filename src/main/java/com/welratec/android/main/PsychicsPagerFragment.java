/*
 * Hosts the two user-list tabs in a ViewPager that is kept in step with a two-sided ModePicker,
 * whose left side is top rated and right side newest. A pull to refresh, and also the first view
 * creation, replaces the pager adapter so that fresh PsychicsFragment pages reload their data. A
 * page ends the spinner through stopRefresh when its first load finishes. The chat button opens
 * the chat list only when App holds a session; otherwise it offers login and tries again after a
 * successful sign-in. The unread badge is read from MainActivity on every resume and can also be
 * pushed in through updateBadge.
 */
package com.welratec.android.main;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.welratec.android.App;
import com.welratec.android.R;
import com.welratec.android.auth.LoginFragment;
import com.welratec.android.base.BaseToolbarFragment;
import com.welratec.android.chat.ChatsListFragment;
import com.welratec.android.utils.DialogUtils;
import com.welratec.android.views.ModePicker;

import io.reactivex.disposables.CompositeDisposable;

import kotlin.Unit;

public class PsychicsPagerFragment extends BaseToolbarFragment
        implements SwipeRefreshLayout.OnRefreshListener, PsychicsFragment.Listener {

    private ModePicker modePicker;
    private ViewPager pager;
    private SwipeRefreshLayout refresher;
    private String json;
    private CompositeDisposable disposables = new CompositeDisposable();
    private TextView tvBadge;

    public static PsychicsPagerFragment newInstance(String json) {
        PsychicsPagerFragment fragment = new PsychicsPagerFragment();

        Bundle args = new Bundle();
        args.putString("JSON", json);
        fragment.setArguments(args);
        return fragment;
    }

    public PsychicsPagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            json = getArguments().getString("JSON");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_psychics, container, false);

        pager = view.findViewById(R.id.pager_psychic);
        modePicker = view.findViewById(R.id.tab);
        tvBadge = view.findViewById(R.id.tvBadge);
        modePicker.setLeftText(getString(R.string.top_rated_mode));
        modePicker.setRightText(getString(R.string.newest_mode));
        refresher = view.findViewById(R.id.refresher);
        refresher.setOnRefreshListener(this);
        refresher.setColorSchemeColors(
                Color.BLUE,
                Color.GREEN,
                Color.MAGENTA,
                Color.CYAN
        );
        // Swiping the pager moves the ModePicker highlight; the other direction, a tap on the
        // picker, is wired in onRefresh.
        pager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            modePicker.selectTab(position);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    }
        );

        view.findViewById(R.id.btnChat)
                .setOnClickListener(v -> startChatList());

        // Runs the first load through the same path as a pull to refresh, which is also what
        // installs the pager adapter.
        onRefresh();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host activity to be MainActivity; the badge is read again here so
        // that a count changed while another screen was on top shows on return.
        MainActivity mainActivity = (MainActivity) getActivity();
        long badgeCount = mainActivity.getBadgeCount();
        updateBadge(badgeCount);
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        refresher.setRefreshing(true);
        // The current tab is read before the new adapter is set and restored after it, so a
        // refresh keeps the user on the tab they were viewing.
        int currentPosition = pager.getCurrentItem();
        // A new FragmentStatePagerAdapter creates new PsychicsFragment instances, and each one
        // calls getPsychics when its view is created.
        pager.setAdapter(new PsychicPagerAdapter(getChildFragmentManager()));
        pager.setCurrentItem(currentPosition);
        modePicker.setBiTabListener(position -> pager.setCurrentItem(position));
    }

    class PsychicPagerAdapter extends FragmentStatePagerAdapter {
        private final String[] tabTitles;

        PsychicPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
            // R.array.tabs must hold at least as many entries as getCount returns, or getPageTitle
            // throws for the second tab.
            tabTitles = getResources().getStringArray(R.array.tabs);
        }

        @Override
        public Fragment getItem(int position) {

            // The position becomes the child's sort choice: 0 gives rating order and 1 gives
            // newest.
            return PsychicsFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void stopRefresh() {
        // Called by whichever child page finishes its first load, whether the load succeeded or
        // failed.
        refresher.setRefreshing(false);
    }

    private void startChatList() {
        Log.d(TAG, "startChat: ");
        // A null session means no one is signed in; the OK/Cancel dialog's callback returns
        // Unit.INSTANCE because it is a Kotlin function type called from Java.
        if (App.getInstance().getSession() == null){
            DialogUtils.INSTANCE.okCancelDialog(
                    getContext(),
                    R.string.need_login_dialog,
                    null,
                    ok -> {
                        if (ok)
                            goToLogin();

                        return Unit.INSTANCE;
                    });
        } else {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.containerTop,
                            ChatsListFragment.newInstance(false))
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void goToLogin() {
        LoginFragment loginFragment = LoginFragment.Companion.newInstance();
        loginFragment.setLoginSuccessListener(
                () -> {
                    getActivity().getSupportFragmentManager().popBackStack();
                    startChatList();
                    if (App.getInstance().getSession().getUser().getFreeMessages() > 0)
                        DialogUtils.INSTANCE.showFreeMessagesDialog(
                                getFragmentManager(),
                                getContext(),
                                false);
                    else
                        DialogUtils.INSTANCE.infoDialog(
                                getContext(),
                                getString(R.string.dialog_message_success_login,
                                        App.getInstance().getSession().getUser().getEmail()),
                                R.string.dialog_title_success_login);
                    return Unit.INSTANCE;
                }
        );

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.containerTop,
                        loginFragment)
                .addToBackStack(null)
                .commit();
    }

    public void updateBadge(long count) {
        Log.d(TAG, "updateBadge: " + count);
        // tvBadge is null until onCreateView runs, so calls made earlier are ignored; for example,
        // a count of 3 shows the badge with the text "3", while 0 or a negative count hides it.
        if (tvBadge != null) {
            if (count > 0) {
                tvBadge.setVisibility(View.VISIBLE);
                tvBadge.setText(String.valueOf(count));
            } else {
                tvBadge.setVisibility(View.GONE);
            }
        }
    }
}
