/*
 * Read-only screen that, once in onCreate, fills the activity_information labels with the device
 * identity, the reader's number and name, and the configured REST, FTP, crash-report and update
 * server values. The cancel button closes it. AppState.Dispositivo and AppState.Letturista are
 * dereferenced without checks, so both must be loaded before this screen opens.
 */
package it.fenletec.gea5.activities.information;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.ActivityUtils;
import app.core.AppState;
import it.fenletec.gea5.common.ServerAddress.CrashReport;
import app.core.FtpSettings;
import app.core.RestServerUrl;
import app.core.UpdateServerUrl;
import app.ui.BaseActivity;

import it.fenletec.gea5.smat.R;

public class InformationActivity extends BaseActivity {

    /**
     * Click handler for the cancel button. Finishing only returns to the screen that started this
     * one, and nothing is saved.
     */
    public void informationBtnCancelClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null. Numeric
        // ids go through String.valueOf because TextView.setText(int) would treat a plain int as a
        // string resource id.
        setContentView(R.layout.activity_information);

        ((TextView) findViewById(R.id.infoDeviceIdLabel)).setText(AppState.Dispositivo.uid);
        ((TextView) findViewById(R.id.infoAppVersionLabel)).setText("321");
        ((TextView) findViewById(R.id.infoServerLabel)).setText(RestServerUrl.getRestServer());
        ((TextView) findViewById(R.id.infoFtpServerLabel)).setText(FtpSettings.getFtpHost());
        ((TextView) findViewById(R.id.infoUsernameLabel)).setText(FtpSettings.getFtpFolder());

        ((TextView) findViewById(R.id.infoCrashReportServer)).setText(CrashReport.getServerAddress());
        ((TextView) findViewById(R.id.infoCrashReportUsernameLabel)).setText(CrashReport.getUser());
        ((TextView) findViewById(R.id.infoUpdateServer)).setText(UpdateServerUrl.getUpdateServer());

        ((TextView) findViewById(R.id.infoDispositivoId)).setText(String.valueOf(AppState.Dispositivo.dispositivo_id));
        ((TextView) findViewById(R.id.infoTerminale)).setText(String.valueOf(AppState.Letturista.letturista_numero));
        ((TextView) findViewById(R.id.infoLetturista)).setText(AppState.Letturista.letturista_nome);
        
        ActivityUtils.logActivityNavigation(InformationActivity.class);
    }
}
