/*
 * Shows the radio station list held by a RadioListFragment as RecyclerView rows and drives its
 * paging. The adapter stores no data of its own: every bind reads the fragment's stationList,
 * isEndReached, chosen station and viewed-station record. The row count adds one progress row
 * while more pages can come, and binding that row sets the fragment's
 * isGetStationsRequestInProgress flag and posts getMoreStations; nothing in this adapter clears
 * the flag. Taps on a whole row go to the View.OnClickListener, and taps on a select button go to
 * ItemClickListener with the row's adapter position.
 */
package com.dalrovex.alarmclock;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrovex.image.UrlImageView;

public class RadioStationsListAdapter extends RecyclerView.Adapter<RadioStationsListAdapter.ViewHolder> {

    /**
     * Attached to each inflated row view, so it receives the tapped row's root view rather than a
     * position.
     */
    private View.OnClickListener itemClickListener;
    /**
     * Handed to every ViewHolder; it is told the adapter position of the row whose select button
     * was tapped.
     */
    private ItemClickListener chooseBtnClickListener;
    /**
     * Owner of the list and the paging flags; the adapter keeps no copy, so sizes and items are
     * read fresh at each bind and count.
     */
    private RadioListFragment radioListFragment;

    public RadioStationsListAdapter(View.OnClickListener itemClickListener,
                             ItemClickListener chooseBtnClickListener,
                             RadioListFragment radioListFragment) {
        this.chooseBtnClickListener = chooseBtnClickListener;
        this.itemClickListener = itemClickListener;
        this.radioListFragment = radioListFragment;
    }

    /**
     * Caches the views of one inflated music_list_item row; each row holds both a station section
     * and a progress section, and binding shows one of them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView stationName;
        private final UrlImageView stationImg;
        private final Button selectBtn;
        private final LinearLayout listItem;
        private final LinearLayout progressItem;
        private final ImageView stationCountryFlag;
        private final TextView stationGenre;
        private final TextView notRoundClock;
        private final TextView stationBitrate;
        private final View newStationMarker;
        private ItemClickListener listenerRef;

        public TextView getStationName() {
            return stationName;
        }

        public UrlImageView getStationImg() {
            return stationImg;
        }

        public Button getSelectBtn() {
            return selectBtn;
        }

        public LinearLayout getListItem() {
            return listItem;
        }

        public LinearLayout getProgressItem() {
            return progressItem;
        }

        public ImageView getStationCountryFlag() {
            return stationCountryFlag;
        }

        public TextView getStationGenre() {
            return stationGenre;
        }

        public TextView getNotRoundClock() {
            return notRoundClock;
        }

        public TextView getStationBitrate() {
            return stationBitrate;
        }

        public ViewHolder(View view, ItemClickListener listenerRef) {
            super(view);
            this.listenerRef = listenerRef;
            listItem = view.findViewById(R.id.listItem);
            progressItem = view.findViewById(R.id.progressItem);
            stationName = view.findViewById(R.id.stationName);
            stationImg = view.findViewById(R.id.stationImg);
            stationGenre = view.findViewById(R.id.stationGenre);
            stationBitrate = view.findViewById(R.id.bitrate_text);
            notRoundClock = view.findViewById(R.id.notRoundClock);
            newStationMarker = view.findViewById(R.id.newStationMarker);
            stationCountryFlag = view.findViewById(R.id.stationCountryFlag);
            selectBtn = view.findViewById(R.id.selectBtn);
            // The listener is set once per holder and asks for getAdapterPosition when tapped, so
            // a recycled or moved holder reports its current row, not the row it was made for.
            selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder.this.listenerRef.onChooseBtnClicked(getAdapterPosition());
                }
            });
        }
    }

    public interface ItemClickListener {
        void onChooseBtnClicked(int position);
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.music_list_item, parent, false);
        view.setOnClickListener(this.itemClickListener);
        return new ViewHolder(view, chooseBtnClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Position equal to the list size is the progress row. A page is requested only when that
        // row binds while the fragment is resumed, no request is running and the end isn't
        // reached, so rebinding during a request asks nothing. The request itself is posted to run
        // after this layout pass: a cached page is delivered at once, and the list can't take it
        // while it lays out.
        if (radioListFragment.isResumed() &&
                !radioListFragment.isGetStationsRequestInProgress
                && position == radioListFragment.stationList.size()
                && !radioListFragment.isEndReached) {
            // The flag is raised before the post, so a second bind of the progress row before
            // getMoreStations runs doesn't queue another request.
            radioListFragment.isGetStationsRequestInProgress = true;
            radioListFragment.getView().post(radioListFragment::getMoreStations);
        }

        // Every branch sets visibility explicitly because holders are recycled: a holder last used
        // for the progress row must show its station views again, and the reverse.
        if (position == radioListFragment.stationList.size()) {
            holder.getStationImg().setVisibility(View.GONE);
            holder.getListItem().setVisibility(View.GONE);
            holder.getProgressItem().setVisibility(View.VISIBLE);
        } else {
            holder.getListItem().setVisibility(View.VISIBLE);
            holder.getStationImg().setVisibility(View.VISIBLE);
            holder.getProgressItem().setVisibility(View.GONE);

            holder.getStationName().setText(radioListFragment.stationList.get(position).name);
            holder.getStationImg().setDefImage(R.drawable.def_radio_img);
            // The image path is built from the station id, so id 42 loads /images/i42.png; the
            // default drawable is set first on each bind.
            holder.getStationImg().setImage(
                    "/images/i" + radioListFragment.stationList.get(position).id + ".png"
            );

            // A bitrate of 0 is shown as 64: 0 gives "64 kbps", 128 gives "128 kbps".
            holder.getStationBitrate().setText(
                    (radioListFragment.stationList.get(position).bitrate != 0 ?
                            radioListFragment.stationList.get(position).bitrate : 64) + " kbps"
            );

            if (radioListFragment.stationList.get(position).genre != null) {
                holder.getStationGenre().setVisibility(View.VISIBLE);
                holder.getStationGenre().setText(radioListFragment.stationList.get(position).genre);
            } else {
                holder.getStationGenre().setVisibility(View.GONE);
            }

            // Country id 174 hides the flag; any other id indexes Countries.countries, and element
            // 2 of that row is used as the image resource.
            if (radioListFragment.stationList.get(position).country_id != 174) {
                holder.getStationCountryFlag().setVisibility(View.VISIBLE);
                holder.getStationCountryFlag().setImageResource(
                        Countries.countries[radioListFragment.stationList.get(position).country_id][2]
                );
            } else {
                holder.getStationCountryFlag().setVisibility(View.GONE);
            }

            if (radioListFragment.stationList.get(position).notRoundClock) {
                holder.getNotRoundClock().setVisibility(View.VISIBLE);
            } else {
                holder.getNotRoundClock().setVisibility(View.GONE);
            }

            // The button shows checked only when a station is chosen and its id matches this row's
            // id; with no chosen station every row is unchecked.
            if (radioListFragment.getChosenStation() != null &&
                    radioListFragment.getChosenStation().id ==
                            radioListFragment.stationList.get(position).id) {
                holder.getSelectBtn().setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24);
            } else {
                holder.getSelectBtn().setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24);
            }

            // The first bind of a station shows the new marker and records the station as viewed,
            // so any later bind of it, such as after scrolling back, hides the marker.
            if (radioListFragment.wasStationViewed(radioListFragment.stationList.get(position).id))
                holder.newStationMarker.setVisibility(View.GONE);
            else {
                holder.newStationMarker.setVisibility(View.VISIBLE);
                radioListFragment.stationWasViewed(radioListFragment.stationList.get(position).id);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra position for the progress row until the end is reached: 20 stations with more
        // to come give 21 items, and position 20 is the progress row.
        return radioListFragment.stationList.size() + (radioListFragment.isEndReached ? 0 : 1);
    }
}
