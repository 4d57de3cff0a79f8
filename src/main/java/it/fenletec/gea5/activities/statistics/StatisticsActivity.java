/*
 * Counts readings through StatisticsDAO, derives two whole-number percentages and a few
 * differences from those counts, and writes each figure into a text view of the statistics layout.
 * onCreate sets the layout first and then calls loadStatistics once, since every findViewById and
 * setViewText call needs the inflated views. loadStatistics also attaches a touch listener to the
 * title of the second percentage; the listener counts quick taps in its own fields and shows a
 * dialog at fifty.
 */
package it.fenletec.gea5.activities.statistics;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.ActivityUtils;
import app.core.DialogUtils;

import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.smat.R;

import app.ui.BaseActivity;

public class StatisticsActivity extends BaseActivity {
	
	private int counter = 0;
	
	private void loadStatistics(){
		try {
			// The counts differ only in which of the seven positional arguments carry a value:
			// this one passes null in all seven, and later ones put "LET" in the first or second
			// position, "E" in the third or fourth, "A" in the fifth, "cartolina" in the sixth, or
			// "manual"/"walkby" in the seventh.
			int totalReadings = StatisticsDAO.getLettureCount(null, null, null, null, null, null, null);
			int totalManual = StatisticsDAO.getLettureCount(null, null, null, null, null, null, "manual");
			int totalWalkBy = StatisticsDAO.getLettureCount(null, null, null, null, null, null, "walkby");
			int notReadings = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, null);
			int notReadingsManual = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, "manual");
			int notReadingsWalkBy = StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, "walkby");
			int readings = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, null);
			int totalReadingsManual = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, "manual");
			int totalReadingsWalkBy = StatisticsDAO.getLettureCount("LET", null, null, null, null, null, "walkby");
			int totalReadingsE = StatisticsDAO.getLettureCount("LET", null, "E", null, null, null, null);
			int totalReadingsManualE = StatisticsDAO.getLettureCount("LET", null, "E", null, null, null, "manual");
			int totalReadingsManualC = StatisticsDAO.getLettureCount("LET", null, null, "E", null, null, "manual");
			// Share of the overall count that matches "E" in the third argument, truncated by the
			// int cast: 37 of 120 gives 3700 / 120 = 30.83, shown as 30%. It stays 0 when the
			// total is 0, so no division happens.
			int rendimento = 0;
			if(totalReadings !=0 ){
				rendimento = (int) ((float)(totalReadingsE*100) / totalReadings);
			}
			int totalReadingsEA = StatisticsDAO.getLettureCount("LET", null, "E", null, "A", null, null);
			// Found by subtraction rather than by a query: 37 with "E" third, of which 25 also
			// have "A" fifth, gives 12.
			int totalReadingsEI = totalReadingsE - totalReadingsEA;
			int totalReadingsCA = StatisticsDAO.getLettureCount("LET", null, null, "E", "A", null, null);
			// The manual count with "E" fourth, less the count with "E" fourth and "A" fifth.
			int totalReadingsCI = totalReadingsManualC - totalReadingsCA;
			int readingsCarta = StatisticsDAO.getLettureCount("LET", null, null, "E", null, "cartolina", null);
			int readingsWithoutCard = 0;
			int avvisiRilasciati = StatisticsDAO.getAvvisiRilasciati();
			int avvisiDaRilasciare = StatisticsDAO.getAvvisiDaRilasciare();
			int readingsAlertMeters = StatisticsDAO.getAlertMetersNr();
			int readingsAlert = StatisticsDAO.getAlertNr();
			int rendimentoNoCarta=0;
			if(totalReadings !=0 ){
				// The manual count with "E" fourth, less the count with "cartolina" sixth; for
				// example, 20 - 5 = 15.
				readingsWithoutCard = (totalReadingsManualC - readingsCarta) ;
				
				// Divides by the "LET"-first count, not by the overall total used for rendimento:
				// (37 + 15) * 100 / 80 = 65.
				rendimentoNoCarta = (int) ((float)((totalReadingsE + readingsWithoutCard)* 100)/readings);
			}
			
			setViewText(R.id.statisticTotalValueTxt, String.valueOf(totalReadings));
			setViewText(R.id.statisticTotalManualValueTxt, String.valueOf(totalManual));
			setViewText(R.id.statisticTotalWalkByValueTxt, String.valueOf(totalWalkBy));
			setViewText(R.id.statisticNonTrattatiValueTxt, String.valueOf(notReadings));
			setViewText(R.id.statisticNonTrattatiManualValueTxt, String.valueOf(notReadingsManual));
			setViewText(R.id.statisticNonTrattatiWalkByValueTxt, String.valueOf(notReadingsWalkBy));
			setViewText(R.id.statisticTrattatiValueTxt, String.valueOf(readings));
			setViewText(R.id.statisticTrattatiManualValueTxt, String.valueOf(totalReadingsManual));
			setViewText(R.id.statisticTrattatiWalkByValueTxt, String.valueOf(totalReadingsWalkBy));
			setViewText(R.id.statisticLettureValueTxt, String.valueOf(totalReadingsManualE));
			setViewText(R.id.statisticNonLettureValueTxt, String.valueOf(totalReadingsManualC));
			
			setViewText(R.id.statisticRendimentoValueTxt, String.valueOf(rendimento) + "%");
			setViewText(R.id.statisticAccessibilityLettiValueTxt, String.valueOf(totalReadingsEA));
			setViewText(R.id.statisticInAccessibilityLettiValueTxt, String.valueOf(totalReadingsEI));
			setViewText(R.id.statisticAccessibilityNonLettiValueTxt, String.valueOf(totalReadingsCA));
			setViewText(R.id.statisticInAccessibilityNonLettiValueTxt, String.valueOf(totalReadingsCI));
			
			setViewText(R.id.statisticCartValueTxt, String.valueOf(readingsCarta));
			setViewText(R.id.statisticRendimentoNoCartValueTxt, String.valueOf(rendimentoNoCarta) + "%");
			
			setViewText(R.id.statisticAvvisiDaRilasciareValueTxt, String.valueOf(avvisiDaRilasciare));
			setViewText(R.id.statisticAvvisiRilasciatiValueTxt, String.valueOf(avvisiRilasciati));
			
			setViewText(R.id.statisticAlarmMetersValueTxt, String.valueOf(readingsAlertMeters));
			setViewText(R.id.statisticTotalAlarmsValueTxt, String.valueOf(readingsAlert));
			
			// The listener is set only after every value is written, so an exception in a query
			// above leaves the title without it.
			TextView rendimentoNoCartTitleTxt = (TextView)findViewById(R.id.statisticRendimentoNoCartTitleTxt);
			rendimentoNoCartTitleTxt.setOnTouchListener(new View.OnTouchListener() {
				// Tap state lives in this listener instance and carries across touches.
				int taps = 0;
				long lastTapTime = 0;
				long downTime = 0;
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					int actionCode = action & MotionEvent.ACTION_MASK;
					
					Log.d("CLICKED", "action " + taps);
					
					switch(actionCode){
						case MotionEvent.ACTION_DOWN:{
							
							downTime = System.currentTimeMillis();
							break;
						}
						case MotionEvent.ACTION_UP:{
							
							long clickTime = System.currentTimeMillis() - downTime;
							// A press held longer than the system tap timeout is not a tap, so it
							// breaks the streak.
							if(clickTime > ViewConfiguration.getTapTimeout()){
								taps = 0;
								lastTapTime = 0;
								break;
							}
							
							// A tap extends the streak only if it comes within the double-tap
							// timeout of the previous tap; otherwise a new streak starts at 1.
							if(taps>0 && (System.currentTimeMillis() - lastTapTime)<ViewConfiguration.getDoubleTapTimeout())
								taps++;
							else
								taps = 1;
							
							lastTapTime = System.currentTimeMillis();
							
							// hidden dialog shown after 50 quick taps on the title
							if(taps==50){
								
								// The dialog appears only when the count equals exactly 50.
								// Closing it without the button leaves the count at 50, so further
								// quick taps go past it, and the dialog returns only after a new
								// streak reaches 50.
								AlertDialog.Builder builder = new AlertDialog.Builder(StatisticsActivity.this);

				                LayoutInflater inflater = LayoutInflater.from(StatisticsActivity.this);
				                final View dialogView = inflater.inflate(R.layout.dialog_egg, null);
				                builder.setView(dialogView);
				                builder.setNeutralButton("Capra!", new DialogInterface.OnClickListener() {
				                    @Override
				                    public void onClick(DialogInterface dialog, int id) {
				                    	
				                    	// The next quick tap then starts a fresh streak.
				                    	taps=0;
				                    }
				                });
				                
				                builder.show();
							}
							
							break;
						}
					}
					// Consuming every event, DOWN included, makes the matching UP reach this
					// listener.
					return true;
				}
				
			});
			
		} catch (Exception e) {
			// A failure in any query or view lookup ends the method here, and values already
			// written stay on screen.
			showException(e, DialogUtils.MessageType.Alert);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before loadStatistics, which looks up views in this layout.
		setContentView(R.layout.activity_statistics);
		
		loadStatistics();
		
		ActivityUtils.logActivityNavigation(StatisticsActivity.class);
	}
	
	public void statisticBtnBackClick(View v){
		finish();
	}
}
