/*
 * Binds the fragment's alarms list to expandable rows in a RecyclerView. onCreateViewHolder
 * inflates a row, and its ViewHolder sets up each control's listeners once. onBindViewHolder then
 * copies one alarm's time, active state, volume, days and sound choice into those controls
 * whenever the row is shown or notified. User actions leave the ViewHolder as adapter positions.
 * Data changes go to the FragmentCallback, while taps on the row or its checkbox come back to
 * onCollapse, which toggles the expanded set and rebinds that row. Count and contents are read
 * live from the fragment's list, so the adapter must be notified whenever that list changes.
 */
package com.dalrovex.alarmclock;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AlarmListAdapter extends RecyclerView.Adapter<AlarmListAdapter.ViewHolder> implements AlarmListAdapterCallback {
    private AlarmListFragmentBase alarmListFragment;
    private FragmentCallback fragmentCallback;
    /**
     * Alarms whose rows are currently expanded. An alarm is either present or absent, and
     * onCollapse flips it. Kept by alarm, not by position, so the state stays with its alarm when
     * rows above it are removed.
     */
    private Set<AlarmValues> editAlarms;


    public AlarmListAdapter(AlarmListFragmentBase fragment, FragmentCallback fragmentCallback, View.OnClickListener docl) {
        editAlarms = new HashSet<>();
        alarmListFragment = fragment;
        this.fragmentCallback = fragmentCallback;
    }

    @Override
    public void onCollapse(int position) {
        // HashSet membership follows AlarmValues' equals and hashCode, and the toggle means a
        // second tap on the same row collapses it again.
        AlarmValues alarm = alarmListFragment.alarms.get(position);
        if (editAlarms.contains(alarm))
            editAlarms.remove(alarm);
        else
            editAlarms.add(alarm);

        // Rebinding this one position is enough, because onBindViewHolder reads editAlarms to show
        // or hide the collapsible part, the delete button and the day summary.
        notifyItemChanged(position);
    }

    /**
     * Each method gets the row's position from getAdapterPosition at the time of the event, which
     * RecyclerView reports as NO_POSITION (-1) once the row is no longer bound to the data set.
     */
    public interface FragmentCallback
    {
        void onStopTrackingTouchSlider(int adapterPosition, double value);
        /**
         * day is the Calendar day number kept as the chip's tag (SUNDAY 1 through SATURDAY 7), and
         * isChecked is the chip's state after the tap toggled it.
         */
        void onClickDay(int adapterPosition, int day, boolean isChecked);
        void onCheckedChanged(int adapterPosition, boolean isChecked);
        void onAlarmTimeClick(int adapterPosition);
        void onDeleteAlarm(int adapterPosition);
        void onChooseMelodyOrRadio(int adapterPosition);
        void onShowPopup(int adapterPosition, View v);
    }

    @Override
    public AlarmListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.alarm_list_item, viewGroup, false);
        return new ViewHolder(v, fragmentCallback, this);
    }

    /**
     * Builds a Calendar for today with only the hour and minute set, to feed SimpleDateFormat in
     * the default locale. The pattern follows the device's 12/24-hour setting, so hours 19 and
     * minutes 5 give "19:05", or "07:05 PM" in an English locale.
     */
    private String formatHoursAndMinutes(int hours, int minutes) {
        boolean is24Hour = DateFormat.is24HourFormat(alarmListFragment.getActivity());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);

        SimpleDateFormat simpleDateFormat;
        if (is24Hour) {
            simpleDateFormat = new SimpleDateFormat("HH:mm");
            return  simpleDateFormat.format(calendar.getTime());
        } else {
            simpleDateFormat = new SimpleDateFormat("hh:mm a");
            return  simpleDateFormat.format(calendar.getTime());
        }

    }

    @Override
    public void onBindViewHolder(AlarmListAdapter.ViewHolder holder, int position) {
        // Every control is set on each bind, in both branches of each choice, because holders are
        // recycled and would otherwise keep a previous alarm's state.
        holder.getAlarmTimeTxt().setText(formatHoursAndMinutes(alarmListFragment.alarms.get(position).hours, alarmListFragment.alarms.get(position).minutes));

        // setChecked fires the switch's OnCheckedChangeListener whenever the value differs from
        // the recycled view's, so FragmentCallback.onCheckedChanged can run during binding as well
        // as on a user toggle.
        holder.getIsActiveSwitch().setChecked(alarmListFragment.alarms.get(position).isActive);

        if (editAlarms.contains(alarmListFragment.alarms.get(position))) {
            holder.collapseCheckbox.setChecked(true);
            holder.collapsablePart.setVisibility(View.VISIBLE);
            holder.deleteAlarmBtn.setVisibility(View.VISIBLE);
            holder.alarmDaysText.setVisibility(View.GONE);
        }
        else {
            holder.collapseCheckbox.setChecked(false);
            holder.collapsablePart.setVisibility(View.GONE);
            holder.deleteAlarmBtn.setVisibility(View.GONE);
            holder.alarmDaysText.setVisibility(View.VISIBLE);
        }

        if (alarmListFragment.alarms.get(position).isActive) {
            holder.alarmTimeTxt.setTextColor(alarmListFragment.getResources().getColor(R.color.teal_400));
        } else {
            holder.alarmTimeTxt.setTextColor(alarmListFragment.getResources().getColor(R.color.gray));
        }

        holder.volumeSlider.setValue((float)alarmListFragment.alarms.get(position).volume);

        // Chips are matched by their tag, not by index, because the ViewHolder orders them from
        // the locale's first day of the week. setChecked does not trigger a click listener, so
        // binding never calls onClickDay.
        for (int i=0; i < 7; ++i) {
            if (alarmListFragment.alarms.get(position).days.contains(holder.chips[i].getTag())) {
                holder.chips[i].setChecked(true);
                holder.alarmDaysTexts[i].setTextColor(alarmListFragment.getResources().getColor(R.color.teal_400));
            }
            else {
                holder.chips[i].setChecked(false);
                holder.alarmDaysTexts[i].setTextColor(alarmListFragment.getResources().getColor(R.color.gray));
            }
        }

        // 0 is the default ring and hides the chooser button. 1 is a phone melody, showing its
        // name or a prompt while it is null. Any other value is radio, shown as name and bitrate,
        // e.g. "Name (128kbps)" for bitrate 128.
        if (alarmListFragment.alarms.get(position).signalType == 0)
        {
            holder.chosenSignalBtn.setText(R.string.default_ring);
            holder.chosenSignalBtn.setVisibility(View.GONE);
            holder.signalType.setText(alarmListFragment.getString(R.string.alarm_sound) + ": " + alarmListFragment.getString(R.string.default_ring));
        }
        else if (alarmListFragment.alarms.get(position).signalType == 1){
            holder.chosenSignalBtn.setVisibility(View.VISIBLE);
            if (alarmListFragment.alarms.get(position).melodyFromPhone == null)
                holder.chosenSignalBtn.setText(R.string.choose_melody);
            else
                holder.chosenSignalBtn.setText(alarmListFragment.alarms.get(position).melodyFromPhone);
            holder.chosenSignalBtn.setIconResource(R.drawable.ic_baseline_audiotrack_24);
            holder.signalType.setText(alarmListFragment.getString(R.string.alarm_sound) + ": " + alarmListFragment.getString(R.string.melody_from_phone));
        }
        else {
            holder.chosenSignalBtn.setVisibility(View.VISIBLE);
            if (alarmListFragment.alarms.get(position).radio == null)
                holder.chosenSignalBtn.setText(R.string.choose_station);
            else
                holder.chosenSignalBtn.setText(alarmListFragment.alarms.get(position).radio.name + " ("+alarmListFragment.alarms.get(position).radio.bitrate+"kbps)");
            holder.chosenSignalBtn.setIconResource(R.drawable.ic_baseline_radio_24);
            holder.signalType.setText(alarmListFragment.getString(R.string.alarm_sound) + ": " + alarmListFragment.getString(R.string.radio));
        }


    }


    @Override
    public int getItemCount() {
        return alarmListFragment.alarms.size();
    }

    /**
     * Holds one row's views, found once at creation, and sends every tap through the single
     * onClick below. Because the holder is reused for different alarms, it reports positions
     * rather than alarm objects.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private Chip[] chips;
        private TextView[] alarmDaysTexts;
        private TextView alarmTimeTxt;
        private LinearLayout alarmDaysText;
        private SwitchMaterial isActiveSwitch;
        private Slider volumeSlider;
        private MaterialButton chosenSignalBtn;
        private Button signalType;
        private Button deleteAlarmBtn;
        private CheckBox collapseCheckbox;
        private LinearLayout collapsablePart;
        private FragmentCallback fragmentCallback;
        private AlarmListAdapterCallback adapterCallback;

        public ViewHolder(View v, FragmentCallback fragmentCallback, AlarmListAdapterCallback adapterCallback) {
            super(v);

            chips = new Chip[7];
            alarmDaysTexts = new TextView[7];
            // The row root gets this listener too, so a tap outside the other controls falls
            // through to onCollapse in onClick.
            v.setOnClickListener(this);
            this.fragmentCallback = fragmentCallback;
            this.adapterCallback = adapterCallback;

            alarmTimeTxt = v.findViewById(R.id.alarmTimeTxt);
            alarmTimeTxt.setOnClickListener(this);

            volumeSlider = v.findViewById(R.id.volumeSlider);
            Slider.OnSliderTouchListener stl = new Slider.OnSliderTouchListener() {

                @Override
                public void onStartTrackingTouch(@NonNull Slider slider) {

                }

                @Override
                public void onStopTrackingTouch(@NonNull Slider slider) {
                    // This fires only when the finger lifts, so each drag sends one final value;
                    // the value is a float widened to double.
                    fragmentCallback.onStopTrackingTouchSlider(getAdapterPosition(), slider.getValue());
                }
            };
            volumeSlider.addOnSliderTouchListener(stl);

            chips[0] = v.findViewById(R.id.chip_1);
            chips[1] = v.findViewById(R.id.chip_2);
            chips[2] = v.findViewById(R.id.chip_3);
            chips[3] = v.findViewById(R.id.chip_4);
            chips[4] = v.findViewById(R.id.chip_5);
            chips[5] = v.findViewById(R.id.chip_6);
            chips[6] = v.findViewById(R.id.chip_7);

            alarmDaysTexts[0] = v.findViewById(R.id.alarmDaysText1);
            alarmDaysTexts[1] = v.findViewById(R.id.alarmDaysText2);
            alarmDaysTexts[2] = v.findViewById(R.id.alarmDaysText3);
            alarmDaysTexts[3] = v.findViewById(R.id.alarmDaysText4);
            alarmDaysTexts[4] = v.findViewById(R.id.alarmDaysText5);
            alarmDaysTexts[5] = v.findViewById(R.id.alarmDaysText6);
            alarmDaysTexts[6] = v.findViewById(R.id.alarmDaysText7);

            Calendar calendar = new GregorianCalendar();
            HashMap<Integer, Integer> dayLabels = new HashMap<>();
            dayLabels.put(Calendar.MONDAY, R.string.mon1);
            dayLabels.put(Calendar.TUESDAY, R.string.tue1);
            dayLabels.put(Calendar.WEDNESDAY, R.string.wed1);
            dayLabels.put(Calendar.THURSDAY, R.string.thu1);
            dayLabels.put(Calendar.FRIDAY, R.string.fri1);
            dayLabels.put(Calendar.SATURDAY, R.string.sat1);
            dayLabels.put(Calendar.SUNDAY, R.string.sun1);
            // Lay out the day chips starting from the locale's first day of the week
            int i=0;
            // Calendar numbers SUNDAY 1 to SATURDAY 7, so this loop fills from the first day
            // through Saturday and the next from Sunday up to the day before. In a Monday-first
            // locale (2), days 2–7 take slots 0–5 and Sunday takes slot 6; if Sunday is first,
            // this loop fills all seven.
            for (int day = calendar.getFirstDayOfWeek(); day < 8; ++day, ++i) {
                chips[i].setText(dayLabels.get(day));
                // The boxed day number is matched against the alarm's days in onBindViewHolder and
                // cast back to Integer in onClick.
                chips[i].setTag(day);
                chips[i].setOnClickListener(this);

                alarmDaysTexts[i].setText(dayLabels.get(day));
            }

            for (int day = Calendar.SUNDAY; day < calendar.getFirstDayOfWeek(); ++day, ++i) {
                chips[i].setText(dayLabels.get(day));
                chips[i].setTag(day);
                chips[i].setOnClickListener(this);

                alarmDaysTexts[i].setText(dayLabels.get(day));
            }

            chosenSignalBtn = v.findViewById(R.id.chosenSignalBtn);
            chosenSignalBtn.setOnClickListener(this);

            signalType = v.findViewById(R.id.signalType);
            signalType.setOnClickListener(this);

            deleteAlarmBtn = v.findViewById(R.id.deleteAlarmBtn);
            deleteAlarmBtn.setOnClickListener(this);

            alarmDaysText = v.findViewById(R.id.alarmDaysText);

            collapsablePart = v.findViewById(R.id.collapsablePart);

            collapseCheckbox = v.findViewById(R.id.collapseCheckbox);
            collapseCheckbox.setOnClickListener(this);

            isActiveSwitch = v.findViewById(R.id.isActiveSwitch);
            isActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fragmentCallback.onCheckedChanged(getAdapterPosition(), isChecked);
                }
            });
        }

        public TextView getAlarmTimeTxt()
        {
            return alarmTimeTxt;
        }

        public SwitchMaterial getIsActiveSwitch() {
            return isActiveSwitch;
        }

        @Override
        public void onClick(View v) {
            // Views are told apart by identity. Only views registered in the constructor reach
            // here, so the final else covers the row root and the collapse checkbox, both of which
            // toggle expansion.
            if (v == alarmTimeTxt)
                fragmentCallback.onAlarmTimeClick(getAdapterPosition());
            else if (v == deleteAlarmBtn)
                fragmentCallback.onDeleteAlarm(getAdapterPosition());
            else if (v == signalType)
                fragmentCallback.onShowPopup(getAdapterPosition(), v);
            else if (v == chosenSignalBtn) {
                fragmentCallback.onChooseMelodyOrRadio(getAdapterPosition());
            }
            else if (v == chips[0] || v == chips[1] || v == chips[2] || v == chips[3] || v == chips[4] || v == chips[5] || v == chips[6])
                fragmentCallback.onClickDay(getAdapterPosition(), (Integer) v.getTag(), ((Chip)v).isChecked());
            else
                adapterCallback.onCollapse(getAdapterPosition());
        }
    }
}
