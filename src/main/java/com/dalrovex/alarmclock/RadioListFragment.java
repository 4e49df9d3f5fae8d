/*
 * Shows a list of radio stations in one of two modes, set by the "tabNum" argument. In mode 1 it
 * pages search results from the server using the activity's country, genre and search string. In
 * mode 2 it fetches stations by ids kept in shared preferences and orders them so unviewed ones
 * tend to lead. getMoreStations sends a request with this fragment as the callback, and callback
 * appends the stations, sets isEndReached and redraws the adapter. The list and the end flag
 * survive recreation as JSON in the saved-state bundle, and mode 2 saves its viewed ids on each
 * scroll.
 */
package com.dalrovex.alarmclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class RadioListFragment extends Fragment implements Callback<ServerResponse> {
    /**
     * Read from the arguments in onCreateView. getMoreStations treats any value other than 1 as
     * the by-ids request, but callback only appends stations for 1 or 2.
     */
    private int tabNum = 0; //1 - "search" tab, 2 - "new stations" tab

    private RadioStationsListAdapter recycleViewAdapter;
    public List<StationValues> stationList = new ArrayList<>();
    /**
     * Set when a search page has fewer than 10 stations, or after the single mode-2 fetch. Cleared
     * only by filtersChanged.
     */
    public boolean isEndReached = false;
    /**
     * Set true when a request is sent. Reset in callback only while the fragment is still added.
     */
    public boolean isGetStationsRequestInProgress = false;

    private RecyclerView recyclerView;

    /**
     * Kept in ascending order, so first() is the smallest id, which is the one the 300-entry cap
     * evicts.
     */
    private TreeSet<Long> viewedNewStationsIds = new TreeSet<>();

    public static int countPerRequest = 40;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio_list,
                container,
                false);

        // The fragment must be built through newInstance. Otherwise there are no arguments and
        // this line throws.
        tabNum = getArguments().getInt("tabNum");

        recyclerView = view.findViewById(R.id.recycler_view);

        SharedPreferences sharedPreferences = null;
        if (tabNum == 2) {
            sharedPreferences = getActivity().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
            String savedIdsString = sharedPreferences.getString("viewedNewStationsIds", "[]");
            // The "[]" default parses to an empty array, so a first run starts with no viewed ids.
            Long viewedNewStationsIdsList[] = new Gson().fromJson(savedIdsString, Long[].class);
            viewedNewStationsIds.addAll(Arrays.asList(viewedNewStationsIdsList));

            final SharedPreferences finalSharedPreferences = sharedPreferences;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // This runs on every scroll event. With 301 ids, the smallest is dropped, and
                    // the whole set is then written back with the asynchronous apply.
                    while (viewedNewStationsIds.size() > 300) {
                        viewedNewStationsIds.remove(viewedNewStationsIds.first());
                    }
                    SharedPreferences.Editor edit = finalSharedPreferences.edit();
                    edit.putString("viewedNewStationsIds", new Gson().toJson(viewedNewStationsIds.toArray(new Long[0])));
                    edit.apply();

                    ((RadioStationsActivity)getActivity()).changeSecondTabBadge(null);
                }
            });
        }

        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(layoutManager);
        recycleViewAdapter = new RadioStationsListAdapter(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioStationsActivity activity = (RadioStationsActivity)getActivity();
                // The clicked row's layout position is used as an index into stationList, which
                // the adapter is assumed to mirror.
                int mItemPosition = recyclerView.getChildLayoutPosition(view);
                activity.play(stationList.get(mItemPosition));
            }
        }, new RadioStationsListAdapter.ItemClickListener() {
            @Override
            public void onChooseBtnClicked(int position) {
                RadioStationsActivity activity = (RadioStationsActivity)getActivity();
                activity.setChosenStation(stationList.get(position));
            }
        }, this);
        recyclerView.setAdapter(recycleViewAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // A fresh start fetches the first batch. A restore reuses the saved list, and a missing
        // "stations" string makes Gson return null, which falls back to a fetch.
        if (savedInstanceState == null) {
            getMoreStations();
        } else {
            String stationListJson = savedInstanceState.getString("stations", null);
            StationValues[] stationListArray = new Gson().fromJson(stationListJson, StationValues[].class);
            isEndReached = savedInstanceState.getBoolean("isEndReached", isEndReached);
            if (stationListArray == null) {
                getMoreStations();
            } else {
                stationList.addAll(Arrays.asList(stationListArray));
                recycleViewAdapter.notifyDataSetChanged();
            }
        }

        return view;
    }


    /**
     * Stores the tab number in the arguments so onCreateView can read it after the system
     * recreates the fragment.
     */
    public static RadioListFragment newInstance(int mTabNum) {
        RadioListFragment radioListFragment = new RadioListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("tabNum", mTabNum);
        radioListFragment.setArguments(bundle);

        return radioListFragment;
    }

    public void notifyDataSetChanged() {
        recycleViewAdapter.notifyDataSetChanged();
    }

    /**
     * Only the search tab reacts. It empties the list and resets the end flag, so the request
     * starts again at offset 0, and it redraws at once so the old results disappear.
     */
    public void filtersChanged() {
        if (tabNum == 1) {
            stationList.clear();
            isEndReached = false;
            getMoreStations();
            recycleViewAdapter.notifyDataSetChanged();
        }
    }

    public void getMoreStations() {
        isGetStationsRequestInProgress = true;
        if (tabNum == 1) {
            // The offset is the count already loaded; for example, 40 loaded stations make the
            // next request start at 40. The activity's genre number is sent plus one.
            int offset = stationList.size();
            RadioStationsActivity activity = (RadioStationsActivity)getActivity();
            ServerConnector.getInstance().getStations(activity.getCountryNumber(), activity.getGenreNumber() + 1,
                offset, activity.getSearchString(),
                getContext().getPackageName(), "7.2", null, this);
        } else {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
            String newStationsIdsList = sharedPreferences.getString("newStationsIds", "[]");
            // The TypeToken lets Gson build a List<Long> rather than a raw list.
            List<Long> newStationsIds = new Gson().fromJson(newStationsIdsList, new TypeToken<List<Long>>(){}.getType());
            ServerConnector.getInstance().getStationsByIds(newStationsIds, "7.2",
                getContext().getPackageName(), this);
        }
    }

    @Override
    public void callback(ServerResponse serverResponse) {
        // A reply that arrives after the user has left the screen is dropped: there is no
        // activity left to show it in.
        if (!isAdded()) return;
        // Server settings are applied before the error check, so they are taken from failed
        // replies too.
        SettingsFromServer.updateSettings(serverResponse.settingsFromServer, getContext());
        isGetStationsRequestInProgress = false;
        // A null station list means the request failed. The current list is kept as it is: a redraw
        // would bind the progress row again and ask again at once, a dialog per failure.
        if (serverResponse.stations == null) {//If error
            new MaterialAlertDialogBuilder(getActivity())
                .setTitle(R.string.error_generic)
                .setMessage(R.string.help_error_message)
                .setPositiveButton(R.string.okay, null)
                .show();
            return;
        }
        // The stored id list is replaced as a whole by the server's, and the second tab's badge is
        // refreshed.
        if (serverResponse.newStationsIds != null) {//IF was new stations
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("newStationsIds", new Gson().toJson(serverResponse.newStationsIds.toArray(new Long[0])));
            edit.apply();
            ((RadioStationsActivity)getActivity()).changeSecondTabBadge(null);
        }

        if (tabNum == 1) {//For search tab
            StationValues.sortBitrates(serverResponse.stations, 0);
            stationList.addAll(serverResponse.stations);
            // A page shorter than 10 ends paging; for example, 7 stations returned means no
            // further request.
            if (serverResponse.stations.size() < 10) {
                isEndReached = true;
            }
        } else if (tabNum == 2) {//For "new stations" tab
            StationValues.sortBitrates(serverResponse.stations, 0);
            stationList.addAll(serverResponse.stations);
            // Each unviewed id gets 10000 added before a descending compare. A viewed 5000 against
            // an unviewed 4000 compares 5000 with 14000, so the unviewed one comes first. A viewed
            // 20000 against an unviewed 9000 compares 20000 with 19000, so the viewed one stays
            // ahead. The boost only wins when the ids are less than 10000 apart.
            Collections.sort(stationList, new Comparator<StationValues>() {
                @Override
                public int compare(StationValues station1, StationValues station2) {
                    long id1 = station1.id;
                    long id2 = station2.id;
                    //stations not viewed yet get a boost so they tend to come first
                    if (!viewedNewStationsIds.contains(id1)) {
                        id1 += 10000L;
                    }
                    if (!viewedNewStationsIds.contains(id2)) {
                        id2 += 10000L;
                    }
                    return Long.compare(id2, id1);//sort by descending
                }
            });
            // All stored ids go out in one request, so this tab has no further pages.
            isEndReached = true;
        }

        recycleViewAdapter.notifyDataSetChanged();
    }

    public StationValues getChosenStation() {
        RadioStationsActivity activity = (RadioStationsActivity)getActivity();
        return activity.getChosenStation();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The whole list is saved as JSON, so onCreateView can restore it without a new request.
        savedInstanceState.putString("stations", new Gson().toJson(stationList.toArray(new StationValues[0])));
        savedInstanceState.putBoolean("isEndReached", isEndReached);
    }

    /**
     * Outside the new-stations tab every station counts as viewed.
     */
    public boolean wasStationViewed(long id) {
        if (tabNum == 2) {
            return viewedNewStationsIds.contains(id);
        } else {
            return true;
        }
    }

    /**
     * The id is only held in memory here. It reaches shared preferences at the next scroll event.
     */
    public void stationWasViewed(long id) {
        if (tabNum == 2) {
            viewedNewStationsIds.add(id);
        }
    }
}
