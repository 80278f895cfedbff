/*
 * Hosts three tab fragments in a single container under a bottom navigation bar and switches
 * between them by hiding and showing rather than replacing. The fragments list holds home,
 * management and personal at indices 0, 1 and 2, which the navigation listener uses as tab
 * numbers, while currentIndex and currentFragment track the one on screen. onSaveInstanceState
 * stores the added fragments and the index, and initBottomNavigation reuses those instances after
 * recreation instead of creating new ones. Touch events are passed to the current fragment both
 * before and after normal dispatch, and a notice badge view is added to each navigation item and
 * kept in noticeViews.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.soltera.app.android.marshmallow_home.MyApplication;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sufn.android.marshmallow_home.R;

import app.home.fragment.BaseFragment;
import app.home.fragment.HomeFragment;
import app.home.fragment.ManagementFragment;
import app.home.fragment.PersonalFragment;

import util.ColorUtil;
import util.WindowStyle;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Filled in initBottomNavigation in fixed order, so a list index equals a tab number.
     */
    public List<Fragment> fragments = new ArrayList<>();
    public HomeFragment homeFragment;
    public ManagementFragment mgmtFragment;
    public PersonalFragment personalFragment;
    /**
     * Null until the first showFragment call, which is why dispatchTouchEvent checks it.
     */
    public BaseFragment currentFragment;
    public int currentIndex = 0;
    /**
     * One entry per navigation item, in the same order as the menu's children.
     */
    public RelativeLayout[] noticeViews;  // 提醒圈

    /** 用于获取各fragments的触屏事件 */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The fragment sees each event before the view hierarchy handles it and again afterwards;
        // the result of normal dispatch is returned unchanged.
        if (currentFragment != null)
            currentFragment.onTouchUp(ev);
        boolean result = super.dispatchTouchEvent(ev);
        if (currentFragment != null)
            currentFragment.onTouchDown(ev);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyApplication.setMainStarted(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WindowStyle.setStatusBarColor(this, ColorUtil.getColor(R.color.colorPrimary));
        // Must follow setContentView, because it looks up nav_view in the inflated layout.
        initBottomNavigation(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only fragments passing isAdded() are put into the saved state under their key. The same keys
        // are read back in initBottomNavigation.
        if (homeFragment != null && homeFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, "homeFragment", homeFragment);
        if (mgmtFragment != null && mgmtFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, "mgmtFragment", mgmtFragment);
        if (personalFragment != null && personalFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, "personalFragment", personalFragment);
        // Read back in initBottomNavigation, where it overrides the index derived from the
        // restored fragments.
        outState.putInt("currentIndex", currentIndex);
        super.onSaveInstanceState(outState);
    }

    public final void initBottomNavigation(Bundle savedInstanceState) {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // The first child of the navigation view is cast to the menu view that holds one item view
        // per tab.
        BottomNavigationMenuView mainMenu = (BottomNavigationMenuView) navView.getChildAt(0);  // MainMenu的容器布局
        noticeViews = new RelativeLayout[mainMenu.getChildCount()];
        for (int i = 0; i < mainMenu.getChildCount(); i++) {    // 提醒圈布局
            BottomNavigationItemView item = (BottomNavigationItemView) mainMenu.getChildAt(i);
            // Inflated against mainMenu without attaching, then added to the item view by hand, so
            // each tab gets its own badge.
            View view = LayoutInflater.from(this).inflate(R.layout.menu_notice, mainMenu, false);
            item.addView(view);
            noticeViews[i] = view.findViewById(R.id.notice);
        }

        // Any fragment not found in the saved state stays null and is created fresh below.
        if (savedInstanceState != null) {
            homeFragment = (HomeFragment) getSupportFragmentManager().getFragment(savedInstanceState, "homeFragment");
            mgmtFragment = (ManagementFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mgmtFragment");
            personalFragment = (PersonalFragment) getSupportFragmentManager().getFragment(savedInstanceState, "personalFragment");
        }

        // The index ends on the highest-numbered fragment that was restored, because each later
        // restored fragment overwrites it, until the saved index of the tab shown is read back
        // below. With none restored it stays 0.
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        } else {
            currentIndex = 0;
        }

        if (mgmtFragment == null) {
            mgmtFragment = new ManagementFragment();
        } else {
            currentIndex = 1;
        }

        if (personalFragment == null) {
            personalFragment = new PersonalFragment();
        } else {
            currentIndex = 2;
        }

        // This order defines the indices used by showFragment and the navigation listener.
        fragments.add(homeFragment);
        fragments.add(mgmtFragment);
        fragments.add(personalFragment);
        if (savedInstanceState != null)
            currentIndex = savedInstanceState.getInt("currentIndex", currentIndex);
        // Each known item sets the status bar color and switches to its tab; the personal tab uses
        // a different color from the other two.
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        WindowStyle.setStatusBarColor(MainActivity.this, ColorUtil.getColor(R.color.colorPrimary));
                        selectTab(MainActivity.this, 0);
                        return true;
                    case R.id.navigation_mgmt:
                        WindowStyle.setStatusBarColor(MainActivity.this, ColorUtil.getColor(R.color.colorPrimary));
                        selectTab(MainActivity.this, 1);
                        return true;
                    case R.id.navigation_personal:
                        WindowStyle.setStatusBarColor(MainActivity.this, Color.parseColor("#00000001"));
                        selectTab(MainActivity.this, 2);
                        return true;
                }
                // Returning false for unknown ids means the item is not shown as selected.
                return false;
            }
        });
        // Shows either the restored tab or, on a fresh start, tab 0.
        showFragment(currentIndex);
    }

    /**
     * Every other fragment that passes isHidden() is skipped. The rest are hidden. The current
     * fragment is added only when isAdded() is false, then shown, and the transaction is
     * committed.
     */
    public final void showFragment(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every entry must be a BaseFragment, or this cast fails at runtime.
        currentFragment = (BaseFragment) fragments.get(index);
        currentIndex = index;
        for (int i = 0; i < fragments.size(); i++) {
            if (i != index) {
                Fragment fragment = fragments.get(i);
                if (!fragment.isHidden())
                    transaction.hide(fragment);
            }
        }
        //添加并显示当前fragment
        if (!currentFragment.isAdded())
            transaction.add(R.id.nav_host_fragment, currentFragment);
        transaction.show(currentFragment);

        transaction.commit();
    }


    /**
     * Static entry point used by the navigation listener; it only forwards to showFragment on the
     * given activity.
     */
    public static void selectTab(MainActivity activity, int index) {
        activity.showFragment(index);
    }
}
