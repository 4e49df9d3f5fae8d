/*
 * Lets the user browse radio stations in two tabbed lists, filter them by country, genre and
 * search text, play a station through a bound PlayService, and pick one to hand back to the
 * caller. onCreate builds the pager, the tab badge, the bitrate popup and the country and genre
 * dropdowns. The fragments read the filters back through getCountryNumber, getGenreNumber and
 * getSearchString, and filtersChanged tells them to reload. onResume binds the service and onPause
 * unregisters this activity's title callback and unbinds; playRadio and stopMusic bind first when
 * the service reference is null and retry once connected. setChosenStation ends the screen by
 * returning the station as JSON together with the alarm position.
 */
package com.dalrovex.alarmclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Implements StringCallback so PlayService can push song titles into callback through the weak
 * reference that onServiceConnected adds to its songCallbacks list.
 */
public class RadioStationsActivity extends AppCompatActivity implements View.OnClickListener, StringCallback
{
    public static String serviceUrl = "http://radio-service.example";
    public static String fallbackServiceUrl = "http://203.0.113.10";
    private Button playButton;
    ServiceConnection playServiceConn;
    PlayService playService;
    BottomSheetBehavior bottomSheetBehavior;
    Button listPopupWindowButton;
    ArrayAdapter adapterBitrate;
    /**
     * Maps a dropdown position to a row index in Countries.countries, because the dropdown shows
     * the countries in the order sortCountriesForSpinner produces; it is used for the flags, for
     * the selection and for the initial text.
     */
    private HashMap<Integer, Integer> c_num_by_spin_num = new HashMap<>();
    public static String APP_PREFERENCES = "APP_PREFERENCES_SHARE_1_7";
    /**
     * Row index into Countries.countries, not a dropdown position; it is saved and restored across
     * recreation.
     */
    private int countryNumber = 174;
    /**
     * Position in g_names, so 0 is the entry that onCreate relabels as all genres.
     */
    private int genreNumber = 0;
    private SearchView mSearchView;
    private NavigationIconClickListener navigationIconClickListener;

    private ViewPager2 viewPager;
    private FragmentStateAdapter pagerAdapter;
    private TabLayout tabLayout;
    private TabLayoutMediator tabLayoutMediator;
    /**
     * Holds the restored query only until onCreateOptionsMenu exists to apply it to the
     * SearchView.
     */
    private String tmpSearchStringFromSavedInstanceState;
    /**
     * Stays -1 when the launching intent carries no position, and is sent back unchanged in the
     * result.
     */
    private int alarmPosition = -1;
    private StationValues chosenStation;
    private TextInputLayout countriesTextInputLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            alarmPosition = getIntent().getExtras().getInt("alarmPosition", -1);
            // The station arrives as Gson JSON, the same form setChosenStation writes into the
            // result.
            if (getIntent().getExtras().containsKey("chosenStation"))
                chosenStation = (new Gson()).fromJson(getIntent().getExtras().getString("chosenStation", ""), StationValues.class);
        }
        setContentView(R.layout.radio_stations_activity);
        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(this);
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.playerLayout));
        // The player sheet starts hidden and hideable until a station is known; setPlayingStation
        // locks it expanded.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        listPopupWindowButton = findViewById(R.id.menuBitrate);

        final ListPopupWindow listPopupWindow = new ListPopupWindow(this, null, R.attr.listPopupWindowStyle);
        listPopupWindow.setAnchorView(listPopupWindowButton);

        // Backed by currentBitrates, which setPlayingStation refills in place and then notifies,
        // so the popup always lists the current station's rates.
        adapterBitrate = new ArrayAdapter<String>(this, R.layout.list_popup_window_item, currentBitrates);
        listPopupWindow.setAdapter(adapterBitrate);

        listPopupWindow.setOnItemClickListener
                ((parent, view, position, id) ->
                {
                    // The popup position is passed straight on, because currentBitrates is built
                    // in the same order as the station's bitrates list.
                    playService.currentPlayingRadio.changeBitrate(position);
                    listPopupWindowButton.setText(playService.currentPlayingRadio.bitrate + " kbps");
                    // ViewPager2 tags its fragments as "f" + position
                    RadioListFragment fragment = (RadioListFragment) getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
                    // Redraws the visible list so it reflects the new bitrate.
                    fragment.notifyDataSetChanged();
                    listPopupWindow.dismiss();
                    // Restarts playback so the new bitrate is used: stopMusic sets the tag to
                    // false, so playRadio starts the stream instead of treating the call as a
                    // stop.
                    if (playService.currentPlayingRadio != null)
                    {
                        stopMusic();
                        playRadio(playService.currentPlayingRadio);
                    }
                }
                );

        listPopupWindowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listPopupWindow.show();
            }
        });

        // Toggles the filter panel over the content view; the toolbar's filters item reaches it by
        // calling onClick with a null view.
        navigationIconClickListener = new NavigationIconClickListener(
                this,
                findViewById(R.id.content)
        );

        viewPager = findViewById(R.id.mypager);

        pagerAdapter = new MyPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tab_layout);
        // Indexes match pager positions, and only position 1 carries the unviewed stations badge.
        final int[] tabTitles =
                new int[]{
                        R.string.menu_refersh_all,
                        R.string.insightsTabNew
                };

        tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(tabTitles[position]);
            if (position == 1)
            {
                changeSecondTabBadge(tab);
            }
        });
        tabLayoutMediator.attach();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up arrow is wired to onBackPressed by the navigation listener below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Restored before the dropdowns are built below, so they open with the saved country and
        // genre selected.
        if (savedInstanceState != null)
        {
            countryNumber = savedInstanceState.getInt("countryNumber", countryNumber);
            genreNumber = savedInstanceState.getInt("genreNumber", genreNumber);
            tmpSearchStringFromSavedInstanceState = savedInstanceState.getString("searchStr", null);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item.getItemId() == R.id.filters)
                {
                    navigationIconClickListener.onClick(null);
                    return true;
                }
                return false;
            }
        });

        String[] c_names = new String[Countries.countries.length];
        // Fills c_names in display order and c_num_by_spin_num alongside it, and returns the
        // dropdown position of countryNumber, which is used below to show the starting country's
        // name.
        int c_num = Countries.sortCountriesForSpinner(countryNumber, this, c_num_by_spin_num, c_names, getResources().getString(R.string.all_countries));

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.country_menu_item, R.id.title, c_names)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                ViewGroup res = (ViewGroup) super.getView(position, convertView, parent);
                ImageView flag = res.findViewById(R.id.flag);
                // Column 2 of the country row is used as the flag drawable, looked up through the
                // position map rather than by the raw position.
                flag.setBackgroundResource(Countries.countries[c_num_by_spin_num.get(position)][2]);
                return res;
            }

            @NonNull
            @Override
            public Filter getFilter()
            {
                // Filtering does nothing: performFiltering returns null and publishResults is
                // empty, so text in the field never narrows the list and every entry stays shown.
                return new Filter()
                {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint)
                    {
                        return null;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results)
                    {

                    }
                };
            }
        };

        countriesTextInputLayout = findViewById(R.id.menuConuntry);
        ((AutoCompleteTextView) countriesTextInputLayout.getEditText()).setAdapter(adapter);
        ((AutoCompleteTextView) countriesTextInputLayout.getEditText()).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Converts the clicked position to a Countries row index before the current page
                // reloads with the new filter.
                countryNumber = c_num_by_spin_num.get(position);
                RadioListFragment fragment = (RadioListFragment) getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
                fragment.filtersChanged();
            }
        });
        // Column 1 of the country row supplies the text shown in the field.
        countriesTextInputLayout.getEditText().setText(Countries.countries[c_num_by_spin_num.get(c_num)][1]);

        // Copied so that replacing entry 0 with the all genres label leaves Genres.genres
        // untouched.
        String[] g_names = Arrays.copyOf(Genres.genres, Genres.genres.length);
        g_names[0] = getResources().getString(R.string.all_genres);

        TextInputLayout menuGenre = findViewById(R.id.menuGenre);
        adapter = new ArrayAdapter(this, R.layout.country_menu_item, R.id.title, g_names)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                ViewGroup res = (ViewGroup) super.getView(position, convertView, parent);
                ImageView flag = res.findViewById(R.id.flag);
                // The genre rows share the country row layout, so the flag image is hidden.
                flag.setVisibility(View.GONE);
                return res;
            }

            @NonNull
            @Override
            public Filter getFilter()
            {
                return new Filter()
                {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint)
                    {
                        return null;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results)
                    {

                    }
                };
            }
        };

        ((AutoCompleteTextView) menuGenre.getEditText()).setAdapter(adapter);
        ((AutoCompleteTextView) menuGenre.getEditText()).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position is stored as is, because g_names keeps the Genres.genres order.
                genreNumber = position;
                RadioListFragment fragment = (RadioListFragment) getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
                fragment.filtersChanged();
            }
        });

        // Shows the restored genre, or the all genres label for the default of 0.
        menuGenre.getEditText().setText(g_names[genreNumber]);
    }

    // Shows on the second tab how many new stations have not been viewed yet
    public void changeSecondTabBadge(TabLayout.Tab tab)
    {
        // Both id lists are stored as JSON arrays of longs; a missing key parses as an empty
        // array.
        SharedPreferences mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        Long[] newStIds = (new Gson()).fromJson(mSettings.getString("newStationsIds", "[]"), Long[].class);
        Long[] viewedNewStIds = (new Gson()).fromJson(mSettings.getString("viewedNewStationsIds", "[]"), Long[].class);

        ArrayList<Long> newStIdsList = new ArrayList<>(Arrays.asList(newStIds));
        // For example, new ids [5, 7, 9] minus viewed ids [7] leave [5, 9], and the badge shows 2.
        newStIdsList.removeAll(
                new LinkedList<Long>(Arrays.asList(viewedNewStIds)));

        if (newStIdsList.size() == 0)
        {
            // A null tab means the caller has no tab object at hand, so tab 1 is looked up in the
            // layout.
            if (tab == null)
            {
                tabLayout.getTabAt(1).removeBadge();
            } else
            {
                tab.removeBadge();
            }
        } else
        {
            BadgeDrawable badge = null;
            if (tab == null)
            {
                badge = tabLayout.getTabAt(1).getOrCreateBadge();
            } else
            {
                badge = tab.getOrCreateBadge();
            }
            badge.setNumber(newStIdsList.size());
        }
    }

    /**
     * Shared with adapterBitrate, so it must be changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    ArrayList<String> currentBitrates = new ArrayList<>();

    /**
     * A Handler created with no arguments uses the constructing thread's looper, which is the main
     * thread for an activity.
     */
    final Handler uiHandler = new Handler();

    private void setPlayingStation(StationValues sv)
    {
        // Posted so the sheet state change runs after the current message instead of immediately.
        uiHandler.post(() ->
        {
            // Not hideable while a station is set, so the player sheet cannot be swiped away.
            bottomSheetBehavior.setHideable(false);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        findViewById(R.id.playerLayout).setVisibility(View.VISIBLE);

        TextView musicCaption = findViewById(R.id.musicCaption);
        musicCaption.setText(sv.name);
        // Rebuilds the labels in place; for example, bitrates [64, 128] become "64 kbps" and "128
        // kbps".
        currentBitrates.clear();
        for (int i = 0; i < sv.bitrates.size(); i++)
        {
            currentBitrates.add(sv.bitrates.get(i) + " kbps");
        }
        adapterBitrate.notifyDataSetChanged();
        listPopupWindowButton.setText(sv.bitrate + " kbps");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Binds on every resume because onPause always unbinds.
        bindPlayService(null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (playService != null)
        {
            // Removes only the entries that point at this activity, and goes through the iterator
            // so removing while looping does not throw.
            for (Iterator<WeakReference<StringCallback>> iterator = playService.songCallbacks.iterator(); iterator.hasNext(); )
            {
                WeakReference<StringCallback> weakRef = iterator.next();
                if (weakRef.get() == this)
                {
                    iterator.remove();
                }
            }

        }

        unBindPlayService();
    }

    public void bindPlayService(OnPlayerConnected cb)
    {
        // A binding that is still pending or held is released first, so only one is ever held and
        // onPause's unbind releases it.
        if (playServiceConn != null)
            unBindPlayService();
        // Started as well as bound, so the service keeps running after onPause unbinds.
        Intent startIntent = new Intent(getApplicationContext(), PlayService.class);
        startService(startIntent);

        playServiceConn = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className,
                                           IBinder binder)
            {
                playService = ((PlayService.PlayBinder) binder).getService();
                // Registered weakly; onPause removes this entry again.
                playService.songCallbacks.add(new WeakReference<>(RadioStationsActivity.this));
                // Defaults the button to the stopped state; the check below switches it to pause
                // if the service is active.
                playButton.setBackgroundResource(R.drawable.ic_baseline_play_circle_24);
                playButton.setTag(false);


                if (playService.currentPlayingRadio != null)
                {
                    setPlayingStation(playService.currentPlayingRadio);
                } else
                {
                    uiHandler.post(() ->
                    {
                        bottomSheetBehavior.setHideable(true);
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    });
                }
                // Preparing counts as playing, so a tap during buffering stops the stream instead
                // of starting it again.
                if (playService.isPlaying() || playService.isPreparing())
                {
                    playButton.setBackgroundResource(R.drawable.ic_baseline_pause_circle_24);
                    playButton.setTag(true);
                    // Refreshes the caption with the title the service already has, since no new
                    // title may arrive soon.
                    callback(playService.songTitle);
                }
                // The callback runs last, so a retried playRadio or stopMusic sees the play
                // button's tag already set.
                if (cb != null)
                {
                    cb.onConnected();
                }
            }

            public void onServiceDisconnected(ComponentName className)
            {
                playService = null;
            }
        };

        Intent bindIntent = new Intent(this, PlayService.class);
        // Bound on the application context, which unBindPlayService also uses to unbind.
        getApplicationContext().bindService(bindIntent, playServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void unBindPlayService()
    {
        try
        {

            // Throws if this connection is not currently bound, for example after a repeated
            // pause. The exception is caught, and playService and the connection are cleared
            // either way.
            getApplicationContext().unbindService(playServiceConn);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Clearing the reference makes later playRadio and stopMusic calls rebind instead of using
        // a stale service.
        this.playService = null;
        playServiceConn = null;
    }

    @Override
    public void onClick(View v)
    {
        if (v == playButton)
        {
            // Acts as a toggle, because playRadio stops playback when the tag says it is playing.
            // While unbound, as just after a return to the screen, it waits for the connection,
            // which sets the tag, and then reads the playing station.
            if (playService == null)
                bindPlayService(() -> playRadio(playService.currentPlayingRadio));
            else
                playRadio(playService.currentPlayingRadio);
        }
    }

    public void playRadio(StationValues sv)
    {
        if (playService == null)
        {
            bindPlayService(new OnPlayerConnected()
            {
                @Override
                public void onConnected()
                {
                    playRadio(sv);
                }
            });
            return;
        }
        // A true tag means playback is believed active, so the call stops it instead.
        if (playButton.getTag() != null && (boolean) playButton.getTag())
        {
            stopMusic();
            return;
        }
        // The tag and icon are set before start returns, so a second tap while the stream prepares
        // is treated as a stop.
        playButton.setTag(true);
        playButton.setBackgroundResource(R.drawable.ic_baseline_pause_circle_24);

        playService.start(sv, null, -1, false);

    }

    public void stopMusic()
    {
        if (playService == null)
        {
            bindPlayService(new OnPlayerConnected()
            {
                @Override
                public void onConnected()
                {
                    stopMusic();
                }
            });
            return;
        }
        playService.stop();
        // The button returns to the play state, so the next playRadio call starts playback.
        playButton.setBackgroundResource(R.drawable.ic_baseline_play_circle_24);
        playButton.setTag(false);
    }

    @Override
    public void callback(String value)
    {
        // Titles are ignored while unbound or when no station is set.
        if (playService == null || playService.currentPlayingRadio == null) return;
        TextView musicCaption = findViewById(R.id.musicCaption);
        // For example, a station named Jazz with title Song shows "Jazz - Song", and a null title
        // shows just "Jazz".
        musicCaption.setText(playService.currentPlayingRadio.name + (value != null ? " - " + value : ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.radio_stations_activity_menu, menu);

        MenuItem item = menu.findItem(R.id.search);

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                // Clears the query when the search closes and reloads the page, so the list is not
                // filtered by hidden text.
                mSearchView.setQuery("", false);
                RadioListFragment fragment = (RadioListFragment) getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
                fragment.filtersChanged();
                return true;
            }

        });

        // Until this runs, getSearchString returns an empty string.
        mSearchView = (SearchView) item.getActionView();
        if (tmpSearchStringFromSavedInstanceState != null)
        {
            // Reopens the search with the restored text; clearFocus keeps the keyboard from
            // opening after recreation.
            item.expandActionView();
            mSearchView.setQuery(tmpSearchStringFromSavedInstanceState, false);
            mSearchView.clearFocus();
        }

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // The page reloads only on submit, because onQueryTextChange does nothing.
                RadioListFragment fragment = (RadioListFragment) getSupportFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
                fragment.filtersChanged();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });

        return true;
    }

    public String getSearchString()
    {
        // An empty result means no search filter is applied.
        return mSearchView != null ? mSearchView.getQuery().toString() : "";
    }

    public int getCountryNumber()
    {
        return countryNumber;
    }

    public int getGenreNumber()
    {
        return genreNumber;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("countryNumber", countryNumber);
        savedInstanceState.putInt("genreNumber", genreNumber);
        // The query is saved only while the search is expanded, so a collapsed search is not
        // reopened after recreation.
        if (!mSearchView.isIconified())
            savedInstanceState.putString("searchStr", mSearchView.getQuery().toString());
    }

    public StationValues getChosenStation()
    {
        return chosenStation;
    }

    public void setChosenStation(StationValues chosenStation)
    {
        // Returns the station as JSON together with the alarm position it came with, then finishes
        // this screen.
        this.chosenStation = chosenStation;
        String chosenStationJson = (new Gson()).toJson(this.chosenStation);
        Intent intent = new Intent();
        intent.putExtra("chosenStation", chosenStationJson);
        intent.putExtra("alarmPosition", alarmPosition);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void play(StationValues chosenStation)
    {
        // Stops first so the tag is false, which makes playRadio start the new station instead of
        // toggling playback off.
        stopMusic();
        setPlayingStation(chosenStation);
        playRadio(chosenStation);
    }
}
