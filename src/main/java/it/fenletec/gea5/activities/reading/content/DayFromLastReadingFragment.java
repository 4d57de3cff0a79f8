package it.fenletec.gea5.activities.reading.content;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.config.reading.ReadingConfigDayFromLastReading;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DayFromLastReadingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DayFromLastReadingFragment extends ReadingBaseFragment {
    private static final String ARG_CONFIG = "a_config";

    private ReadingConfigDayFromLastReading config;


    public DayFromLastReadingFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DayFromLastReadingFragment.
     */
    public static DayFromLastReadingFragment newInstance(int pLetturaIdx, ReadingConfigDayFromLastReading a_config) {
        DayFromLastReadingFragment fragment = new DayFromLastReadingFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", pLetturaIdx);
        args.putSerializable(ARG_CONFIG, a_config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.config = (ReadingConfigDayFromLastReading) getArguments().getSerializable(ARG_CONFIG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        TextView textView = (TextView) inflater.inflate(R.layout.fragment_reading_content_day_from_last_reading, container, false);

        if(lettura != null){
            // Both a missing reading and an unparsable or null previous date end in the same
            // orange warning text.
            Calendar lastDate = convertStringToCalendar(lettura.data_lettura_precedente_ente);
            if(lastDate != null) {
                long daysPassed = calculateDaysPassed(lastDate);
                // A config value of zero or less always gives green, since daysPassed here is at
                // least zero for past dates; a date in the future gives a negative count and so
                // red.
                if(daysPassed < this.config.DaySplitLimit)
                    textView.setBackgroundColor(Color.parseColor("#ff3131"));
                else
                    textView.setBackgroundColor(Color.parseColor("#00bf63"));
                textView.setText("DATA LETTURA PRECEDENTE: " + lettura.data_lettura_precedente_ente + "\nGIORNI AD OGGI: " + daysPassed);
            } else {
                textView.setBackgroundColor(Color.parseColor("#ff914d"));
                textView.setText("Problema con la data lettura precedente");
            }
        }else{
            textView.setBackgroundColor(Color.parseColor("#ff914d"));
            textView.setText("Problema con la data lettura precedente");
        }

        return textView;
    }
    //convert data lettura string into Calendar to make the calculation
    public Calendar convertStringToCalendar(String dateString) {
        if (dateString == null) {
            return null;
        }
        // Lenient parsing is the default, so an input such as 32/01/2024 rolls over into February
        // instead of failing; a string with extra text after the year also parses.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // The parsed time is midnight local time, but the Calendar keeps today's time zone and
        // fields from getInstance.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(sdf.parse(dateString));
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
            System.err.println("Errore nel parsing della data. Controlla il formato.");
            return null; // o gestisci l'eccezione in modo appropriato
        }
    }

    //calculate days passed with last date and today date
    public long calculateDaysPassed(Calendar lastDate) {
        Calendar today = Calendar.getInstance();
        // Uses the current time of day, so a date of yesterday read at 09:00 gives 33 hours, which
        // is 1 day.
        long timeDifference = today.getTimeInMillis() - lastDate.getTimeInMillis();
        // Integer division truncates toward zero, so 47 hours gives 1 day; the result counts full
        // 24-hour spans, not calendar days, so a DST change can shift it by one near midnight.
        long daysPassed = timeDifference / (1000 * 60 * 60 * 24);
        return daysPassed;
    }

}
