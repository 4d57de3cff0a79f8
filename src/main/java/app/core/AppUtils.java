/*
 * Gathers static helpers for a field-reading app: filling text templates from a reading record,
 * turning a 100-character flag string into a list of form fields, converting camera frames to
 * JPEG, parsing and comparing dates, reading device settings, playing alert sounds, building alert
 * dialogs and reading and writing encrypted preferences. Template filling resolves one bracketed
 * placeholder at a time and looks values up through reflection-style field access, fixed special
 * cases and DAO queries. Field building splits the flag string into per-field digits and passes
 * them through buildFieldConfig inside addFieldsFromConfig. Cleanup helpers remove database rows
 * and files older than 20 days. Storage, user settings and reader identity come from the global
 * AppState rather than from fields of this class.
 */
package app.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.location.Location;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.ActiveAndroid;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;

import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigView;
import app.prefs.EncryptedPreferences;
import app.reading.ReadingHelper;
import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.smat.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Holds no state of its own, and every method is static, so callers use it without creating an
 * instance.
 */
public class AppUtils {

    public static File getLogDir(Context context){
        return AppState.StorageEngine.getLogDirectory(context);
    }
    /**
     * Returns the template with each [name] placeholder replaced: first by the reading's own field
     * of that name, then by the fixed $-prefixed or translated cases, and finally, if the value is
     * still empty, by looking inside the first detection record, the numbered activities or the
     * assigned terminal load.
     */
    public static String fillTemplate(String template, Lettura lettura){
        String result = template;
        // A placeholder is a bracketed word whose first character is $, a letter or a digit and
        // whose later characters are letters, digits or underscores, so text such as [a b] or []
        // stays in the output untouched.
        Pattern p = Pattern.compile("(\\[[$0-9a-zA-Z][0-9a-zA-Z_]*\\])");
        Matcher m = p.matcher(result);
        int act_num = 0;
        // Each pass handles the first placeholder still in the text and then rebuilds the matcher
        // on the new string, so the loop ends once no bracketed token remains.
        while(m.find()){
            // Drops the surrounding brackets to get the attribute name, for example "$data" from
            // "[$data]".
            String attrString = result.substring(m.start()+1, m.end()-1);
            // A null field value becomes an empty string here, which sends the name into the
            // fallback lookups further down.
            String value = Objects.toString(StringUtils.getFieldValue(lettura, attrString), "");

            // These cases override any value found by field lookup. The $ names have no matching
            // field and are computed, and the plain names replace a stored code with its readable
            // text.
            switch (attrString) {
                case "$nome_letturista":
                    value = AppState.Letturista.letturista_nome;
                    break;
                case "$telefono_letturista":
                    value = AppState.Letturista.letturista_telefono + "";
                    break;
                case "$data":
                    // Date and time use the device clock at the moment the template is filled.
                    value = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
                    break;
                case "$ora":
                    value = new SimpleDateFormat("HH:mm:ss").format(new Date());
                    break;
                case "$indirizzo_completo":
                    value = lettura.getIndirizzoCompleto();
                    break;
                case "$localita_completa":
                    value = lettura.getLocalitaCompleta();
                    break;
                case "periodicita":
                    value = ReadingHelper.translatePeriodicity(value);
                    break;
                case "acc":
                    value = ReadingHelper.translateAccessibility(value);
                    break;
                case "fornitura":
                    value = ReadingHelper.translateSupply(value);
                    break;
                case "stato_contatore":
                    value = ReadingHelper.translateMeterStatus(value);
                    break;
                case "segn1": {
                    // Signal descriptions are looked up by code within the reading's entity id.
                    // When no match is found, the raw field value from the earlier lookup is kept.
                    Segnalazione segn = ReadingsDAO.getSegnalazioniByCode(lettura.segn1, lettura.ente_id + "");
                    if (segn != null)
                        value = segn.descrizione;
                    break;
                }
                case "segn2": {
                    Segnalazione segn = ReadingsDAO.getSegnalazioniByCode(lettura.segn2, lettura.ente_id + "");
                    if (segn != null)
                        value = segn.descrizione;
                    break;
                }
                case "segn3": {
                    Segnalazione segn = ReadingsDAO.getSegnalazioniByCode(lettura.segn3, lettura.ente_id + "");
                    if (segn != null)
                        value = segn.descrizione;
                    break;
                }
            }

            // The text "null" is checked as well because the string concatenations further down
            // turn a null lookup into that literal.
            if(value.isEmpty() || value.equals("null")){
                //TRY TO INTERPRET rilevazioni
                if(attrString.startsWith("rilevazioni")){
                    if(lettura.Rilevazioni != null && lettura.Rilevazioni.size() > 0){
                        // The name after the "rilevazioni" prefix is read from the first detection
                        // only. For example, [rilevazionilettura] reads field "lettura" of
                        // Rilevazioni.get(0).
                        String rilAttrString = attrString.replace("rilevazioni", "");
                        LetturaRilevazione r = lettura.Rilevazioni.get(0);
                        value = "" + StringUtils.getFieldValue(r, rilAttrString);
                    }
                }else if(attrString.startsWith("act")){
                    if(lettura.mActivities != null && lettura.mActivities.size() > 0){
                        try {
                            // Both recognised prefixes are nine characters long. The activity
                            // number follows "act_value" directly, but the description form takes
                            // its digits from index 15 onward, after the fifteen-character
                            // "act_description".
                            String attrNotNumber = attrString.substring(0, 9);
                            if(attrNotNumber.equals("act_value")){
                                // Ints.tryParse returns null for a non-numeric suffix, and
                                // unboxing that null into act_num throws the NullPointerException
                                // caught below.
                                act_num = Ints.tryParse(attrString.substring(9));
                            }
                            if(attrNotNumber.equals("act_descr")){
                                act_num = Ints.tryParse(attrString.substring(15));
                            }
                        }catch(NullPointerException e){
                            //the number part could not be parsed
                            e.printStackTrace();
                        }
                        // The number's digits are cut from the end to get the field name. For
                        // example, "act_value3" gives act_num 3 and field "act_value", and
                        // "act_description12" gives 12 and "act_description".
                        if(act_num > 0){
                            String valueActNum = String.valueOf(act_num);
                            String attrNoNumber = attrString.substring(0, attrString.length() - valueActNum.length());
                            // The loop does not stop at the first match, so if several activities
                            // share the number, the last one wins.
                            for(ActivityEntity act : lettura.mActivities){
                                if(act.activity_number == act_num){
                                    value = "" + StringUtils.getFieldValue(act, attrNoNumber);
                                }
                            }
                        }
                    }
                }else if(attrString.startsWith("caricoterminali")){
                    // Terminal-load fields come from the load whose id is stored in the reading's
                    // carico field. The text after the "caricoterminali" prefix names the field.
                    CaricoTerminale c = CommonsDAO.getCaricoById(lettura.carico);
                    if(c != null){
                        String attrCTCs = attrString.replace("caricoterminali", "");
                        value = "" + StringUtils.getFieldValue(c, attrCTCs);
                    }
                }
            }

            // String.replace swaps every occurrence of the same placeholder at once, so a repeated
            // token is resolved only one time.
            result = result.replace("[" + attrString + "]", value.equals("null") ? "" : value);
            // Matching restarts from the start of the changed string, because earlier offsets no
            // longer line up after a replacement.
            m = p.matcher(result);
        }
        return result;
    }
    // CRC32 of the file's bytes, in decimal, sent with each uploaded photo and signature
    public static String getFileCrc(File file){
        // When the file cannot be read, no bytes are added and the method returns "0", the CRC32
        // of empty input.
        CRC32 crc = new CRC32();
        try {
            crc.update(com.google.common.io.Files.toByteArray(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return String.valueOf(crc.getValue());
    }
    public static File getPhotoDir(Context context){
        return AppState.StorageEngine.getPhotoDirectory(context);
    }
    /**
     * Fills each newline-separated line on its own. Every line goes through fillTemplate, so date
     * and time placeholders are evaluated again for each line.
     */
    public static List<String> splitTemplateLines(String templateTotal, Lettura lettura){
        List<String> ret = new ArrayList<>();
        String[] templateSplit = templateTotal.split("\n");
        for(String tmp : templateSplit){
            ret.add(fillTemplate(tmp, lettura));
        }
        return ret;
    }
    //sum of year, month and day followed by each of them reversed
    public static String getDateCode(){
        // The result is compared with the typed input in buildPasswordDialog. For four-digit years
        // it is 12 characters long: a four-digit sum plus 4, 2 and 2 reversed digits, which
        // matches that dialog's 12-character input limit.
        Date now = new Date();
        SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
        SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
        String year = sdfYear.format(now);
        String month = sdfMonth.format(now);
        String day = sdfDay.format(now);
        int vA = Integer.parseInt(year);
        int vB = Integer.parseInt(month);
        int vC = Integer.parseInt(day);
        return (vA + vB + vC) + new StringBuilder(year).reverse().toString() + new StringBuilder(month).reverse().toString() + new StringBuilder(day).reverse().toString();
    }

    /**
     * Callback for the confirm and password dialogs: onConfirm runs on acceptance, and onCancel
     * runs on cancel or, for the password dialog, on a wrong entry.
     */
    public interface ConfirmListener {
        public void onConfirm();
        public void onCancel();
    }

    /**
     * Reads the one-digit flag at index from the required flags, and from the suggested flags only
     * when the required flag is 0 or not a digit. A flag of 2 makes the field mandatory, any other
     * non-zero digit shows it as optional, and 0 or a non-digit returns null so that no field is
     * added.
     */
    private static ReadingConfigView buildFieldConfig(String[] requiredAttrs, String[] suggestedAttrs, int index, String name, String hint){
        Integer required = Ints.tryParse(requiredAttrs[index]);
        if(required != null && required != 0){
            ReadingConfigViewCensimento rf = new ReadingConfigViewCensimento();
            rf.Label = hint;
            rf.FieldName = name;
            rf.IsIndented = true;
            if(required == 2)
                rf.IsRequired = true;
            return rf;
        }else{
            Integer suggested = Ints.tryParse(suggestedAttrs[index]);
            if(suggested != null && suggested != 0){
                ReadingConfigViewCensimento rf = new ReadingConfigViewCensimento();
                rf.Label = hint;
                rf.FieldName = name;
                rf.IsIndented = true;
                if(suggested == 2)
                    rf.IsRequired = true;
                return rf;
            }
        }
        return null;
    }

    /**
     * Returns the file length in bytes, or 0 when no file exists at the path.
     */
    public static long getPhotoSize(Context context, String photopath) {
        File f = new File(photopath);
        long photo_size = 0;
        if (f.exists()) {
            photo_size = f.length();
        }
        Log.d("GEA_LOG_DEBUG", "Photo size =  " + photo_size);
        return photo_size;
    }

    /**
     * Takes ownership of the image and closes it before returning. The returned bytes are JPEG for
     * JPEG or YUV_420_888 frames, and null for any other format.
     */
    public static byte[] imageToJpeg(Image imageProxy){
        byte [] jpegBytes = null;
        if(imageProxy.getFormat() == ImageFormat.JPEG){
            // A JPEG frame already holds the compressed bytes in its single plane, so they are
            // copied out as they are.
            ByteBuffer jpegBuffer = imageProxy.getPlanes()[0].getBuffer();
            jpegBytes = new byte[jpegBuffer.capacity()];
            jpegBuffer.get(jpegBytes);
            imageProxy.close();
            return jpegBytes;
        }else if(imageProxy.getFormat() == ImageFormat.YUV_420_888){
            byte[] yuvBytes = imageToYuvBytes(imageProxy);
            // YUV frames are packed into one byte array and compressed as 640 by 480, whatever the
            // frame's own size is.
            jpegBytes = yuvToJpeg(yuvBytes, 640, 480);
        }else{
            jpegBytes = null;
        }
        imageProxy.close();
        return jpegBytes;
    }

    private static byte[] yuvToJpeg(byte[] yuv, int width, int height){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(yuv, ImageFormat.NV21, width, height, null);
        // Compresses the full width-by-height rectangle at JPEG quality 60.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 60, out);
        byte[] imageBytes = out.toByteArray();
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageBytes;
    }

    private static byte[] imageToYuvBytes(Image image){
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();
        // The array holds the full Y plane followed by the whole V plane and then the whole U
        // plane, each copied from its buffer's remaining bytes.
        byte[] nv21 = new byte[ySize + uSize + vSize];

        // U and V are swapped
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        image.close();

        return nv21;
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isAutoTimeEnabled(Context context){
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /**
     * The clock is treated as reliable only when network time is on and airplane mode is off,
     * since network time cannot sync in airplane mode.
     */
    public static boolean isClockReliable(Context context){
        return isAutoTimeEnabled(context) && !isAirplaneModeOn(context);
    }

    /**
     * Returns false only when the text cannot be parsed as dd/MM/yyyy. The formatter keeps its
     * default lenient mode, so out-of-range day or month values roll over instead of failing.
     */
    public static boolean isValidDate(String inDate) {
        boolean dateIsValid = true;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date inputDate = sdf.parse(inDate);
            if(inputDate == null){
                dateIsValid = false;
            }
        } catch (ParseException e) {
            dateIsValid = false;
        }
        return dateIsValid;
    }

    /**
     * Sets both dates to midnight in the default time zone before comparing, so any two times on
     * the same calendar day give true.
     */
    public static boolean isSameDay(Date d1, Date d2){
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        c1.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c1.set(Calendar.MILLISECOND, 0);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        c2.set(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c2.set(Calendar.MILLISECOND, 0);
        return c1.compareTo(c2) == 0;
    }

    /**
     * A NameNotFoundException from the package manager is the signal that the package is missing.
     */
    public static boolean isPackageInstalled(Context context, String packagename){
        PackageManager pm = context.getPackageManager();
        try{
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        }catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Checks for one fixed print service package by name.
     */
    public static boolean isEscPosServiceInstalled(Context context){
        return isPackageInstalled(context, "com.loopedlabs.escposprintservice");
    }

    /**
     * From API 23 on, muting without notification-policy access could be refused by the system, so
     * in that case the method returns early and changes no stream.
     */
    public static void setAudioMuted(Context context, boolean mute){
        NotificationManager n = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= 23){
            if(!n.isNotificationPolicyAccessGranted()) return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, mute);
        audioManager.setStreamMute(AudioManager.STREAM_ALARM, mute);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        audioManager.setStreamMute(AudioManager.STREAM_RING, mute);
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, mute);
    }

    /**
     * Response code 100 selects the positive alert sound and 150 the negative one.
     */
    public static void playAlertSound(Context context, int response_code){
        int resAlert = 0;
        switch(response_code){
            case 100:
                resAlert = R.raw.alert_positive;
                break;
            case 150:
                resAlert = R.raw.alert_negative;
                break;
        }
        final AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final AudioManager fam = audio_manager;
        MediaPlayer mp = MediaPlayer.create(context, resAlert);
        // The current music volume is saved first so the completion listener can put it back after
        // playback.
        final int previous_volume = audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        //SET MAX VOLUME
        if(AppState.UserSettings.volumeSettings.volumeMode == 0)
            audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                fam.setStreamVolume(AudioManager.STREAM_MUSIC, previous_volume, 0);
                mp.release();
            }
        });
        try{
            mp.start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the asset's lines joined with no separators between them. Any error while opening or
     * reading is swallowed, and whatever text was read before the error is returned.
     */
    public static String readAssetText(String path, Context context) {
        StringBuilder buf = new StringBuilder();
        InputStream is = null;
        InputStreamReader in = null;
        BufferedReader reader = null;
        try {
            is = context.getResources().getAssets().open(path);
            in = new InputStreamReader(is);
            reader = new BufferedReader(in);
            String str;
            while ((str = reader.readLine()) != null) {
                buf.append(str);
            }

        } catch (Exception ex) {
            ex.getMessage();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (is != null)
                    is.close();
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return buf.toString();
    }

    /**
     * Reads from the same encrypted preference file that setPreference writes. The requested class
     * picks the typed getter, and a missing key yields that getter's default. A null name or an
     * unlisted class returns null.
     */
    public static Object getPreference(Context context, String AttrName, Class t){
        EncryptedPreferences p = new EncryptedPreferences(context, context.getPackageName() + "_preferences_crypt");
        if(AttrName != null){
            if(t == String.class){
                return p.getString(AttrName, "");
            }else if(t == Long.class){
                return p.getInt(AttrName, 0);
            }else if(t == Float.class){
                return p.getInt(AttrName, 0);
            }else if(t == Boolean.class){
                return p.getBoolean(AttrName, Boolean.FALSE);
            }else if(t == Long.class){
                return p.getLong(AttrName, 0L);
            }else if(t == int.class){
                return p.getInt(AttrName, 0);
            }else if(t == Integer.class){
                return p.getInt(AttrName, 0);
            }
        }
        return null;
    }
    /**
     * Only String, Integer and Boolean values are stored. Any other type, including null, is
     * silently ignored.
     */
    public static void setPreference(Context context, String AttrName, Object Value){
        EncryptedPreferences p = new EncryptedPreferences(context, context.getPackageName() + "_preferences_crypt");
        if(Value instanceof String){
            p.putString(AttrName, (String) Value);
        }else if(Value instanceof Integer){
            p.putInt(AttrName, (Integer) Value);
        }else if(Value instanceof Boolean){
            p.putBoolean(AttrName, (Boolean) Value);
        }
    }

    /**
     * Formats today as yyyy-MM-dd so it can go through the same range check as any stored date.
     */
    public static boolean isTodayInRange(String minDate, String maxDate) {
        String todaysDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return isDateInRange(todaysDate, minDate, maxDate);
    }

    /**
     * Appends to a file named after the current day, so each day gets its own log file. Any
     * failure while writing is only printed, and the caller never sees it.
     */
    public static void logDaily(Context ctx, String TAG, String content){
        try{
            Log.d(TAG, "*************" + content + "*************");
            String fileName = "log_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt";
            AppState.StorageEngine.appendTextToFile(ctx, TAG + "*****" + content, fileName);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each entry is prefixed with a timestamp that uses the abbreviated month name and is written
     * to a separate daily step log.
     */
    public static void logStep(Context ctx, String step, String errors){
        try{
            Log.d(step, "*************" + errors);
            String fileName = "log_step_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt";
            String dateNow = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").format(new Date());
            AppState.StorageEngine.appendTextToFile(ctx, dateNow + " " + step + " = " + errors, fileName);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Compares dates as yyyy-MM-dd strings. An empty lower bound defaults to 2000-01-01 and an
     * empty upper bound to 2200-12-31. A blank date means now. Any parse failure returns false.
     */
    public static boolean isDateInRange(String date, String minDate, String maxDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if(minDate == null || minDate.isEmpty()) minDate = "2000-01-01";
        if(maxDate == null || maxDate.isEmpty()) maxDate = "2200-12-31";
        boolean isin = false;
        try {
            Date d = null;
            if(StringUtils.isBlank(date)){
                d = new Date();
            }
            if(d == null) d = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            Date firstDate = sdf.parse(minDate);
            Date endDate = sdf.parse(maxDate);
            // One day in milliseconds is added to the upper bound's midnight, so the whole last
            // day counts as inside the range while the next midnight does not.
            isin = d.getTime() >= firstDate
                    .getTime() && d.getTime() < endDate.getTime() + 86400000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isin;
    }

    /**
     * Checks only whether a file exists at the path, not whether it is a readable image.
     */
    public static boolean photoExists(Context context, String photopath) {
        File f = new File(photopath);
        boolean file_exists = f.exists();
        Log.d("GEA_LOG_DEBUG", "Does the photo exist? " + file_exists);
        return file_exists;
    }

    /**
     * Compares calendar days only, with both dates at local midnight. The result is negative, zero
     * or positive as d1's day falls before, on or after d2's day.
     */
    public static int compareDays(Date d1, Date d2) {
        Calendar d1Calendar = Calendar.getInstance();
        d1Calendar.setTime(d1);
        d1Calendar.set(d1Calendar.get(Calendar.YEAR), d1Calendar.get(Calendar.MONTH), d1Calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        d1Calendar.set(Calendar.MILLISECOND, 0);
        Calendar d2Calendar = Calendar.getInstance();
        d2Calendar.setTime(d2);
        d2Calendar.set(d2Calendar.get(Calendar.YEAR), d2Calendar.get(Calendar.MONTH), d2Calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        d2Calendar.set(Calendar.MILLISECOND, 0);
        return d1Calendar.compareTo(d2Calendar);
    }

    /**
     * Counts decimal digits through the base-10 logarithm. For example, 345 gives log10 about
     * 2.54, plus 1, truncated to 3, and 1000 gives exactly 4.
     */
    public static int countDigits(int n){
        return (int)(Math.log10(n) + 1);
    }
    /**
     * Builds a warning dialog with the fixed warning title and the given message. Its buttons,
     * when added, only dismiss the dialog.
     */
    public static AlertDialog.Builder buildAlertDialog(Context c, int ttl, int msg, boolean negative_button, boolean neutral_button){
        AlertDialog.Builder builder = new AlertDialog.Builder(c)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.std_alert_warning_title)
                .setMessage(msg)
                .setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //DO NOTHING
                    }
                });
        if(negative_button){
            builder = builder.setNegativeButton(R.string.std_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        if(neutral_button){
            builder = builder.setNeutralButton(R.string.std_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        return builder;
    }

    /**
     * Setting the positive and negative buttons again replaces those set by buildAlertDialog, so
     * OK always calls onConfirm and the cancel button always calls onCancel.
     */
    public static AlertDialog.Builder buildConfirmDialog(final Context c, int ttl, int msg, boolean negative_button, boolean neutral_button, final ConfirmListener listener){
        AlertDialog.Builder builder = AppUtils.buildAlertDialog(c, ttl, msg, negative_button, neutral_button)
                .setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(R.string.std_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                });
        return builder;
    }

    public static AlertDialog.Builder buildPasswordDialog(final Context ctx, final ConfirmListener listener){
        // The password field hides its input, caps it at 12 characters and centers the text.
        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
        input.setGravity(Gravity.CENTER);
        // The view gets 30 dp of horizontal padding on each side, converted to pixels by dpToPx.
        AlertDialog.Builder builder = buildAlertDialog(ctx, R.string.std_alert_password_title, R.string.std_alert_password_message, true, false)
                .setView(input, AppUtils.dpToPx(30), 0, AppUtils.dpToPx(30), 0)
                .setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputstring = input.getText().toString();
                        // The expected code is computed at the moment of the click, so it follows
                        // the device's current date.
                        if(inputstring.equals(getDateCode())){
                            listener.onConfirm();
                        }else{
                            listener.onCancel();
                        }
                    }
                })
                .setNegativeButton(R.string.std_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                });
        return builder;
    }

    /**
     * Deletes readings and activities older than 20 days inside one ActiveAndroid transaction, so
     * the delete calls are committed together.
     */
    public static void deleteOldData(Context context){
        LogService.log(context, "TAG_GEA5", "DELETING OLD DATA " + System.currentTimeMillis());
        Calendar reference = Calendar.getInstance();
        // The cutoff is 20 days before now, the same window that deleteOldLogsAndImages uses for
        // files.
        reference.add(Calendar.DAY_OF_YEAR, -20);
        ActiveAndroid.beginTransaction();
        List<Lettura> toRemove = ReadingsDAO.getOldReadingsToDelete(reference.getTime());
        for(Lettura toR : toRemove){
            toR.delete();
        }
        List<Attivita> toRemoveActivity = AttivitaDAO.getOlderThan(reference.getTime());
        for(Attivita toR : toRemoveActivity){
            toR.delete();
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
        LogService.log(context, "TAG_GEA5", "DELETING OLD DATA DONE " + System.currentTimeMillis());
    }

    /**
     * Uses the same 20-day cutoff to prune the log and photo folders by the files' last-modified
     * times.
     */
    public static void deleteOldLogsAndImages(Context context){
        Log.d("TAG_GEA5", "DELETING OLD LOGS AND IMAGES " + System.currentTimeMillis());
        Calendar reference = Calendar.getInstance();
        reference.add(Calendar.DAY_OF_YEAR, -20);
        deleteFilesOlderThan(getLogDir(context), reference.getTime());
        deleteFilesOlderThan(getPhotoDir(context), reference.getTime());
        Log.d("TAG_GEA5", "DELETING OLD LOGS AND IMAGES DONE " + System.currentTimeMillis());
    }

    /**
     * Walks the tree depth-first: children are pruned before the directory is checked, so a
     * directory left empty by the pruning is removed, and that includes the starting directory
     * itself.
     */
    private static void deleteFilesOlderThan(File f, Date referenceDate){
        if(f.isDirectory()){
            for(File c : f.listFiles())
                deleteFilesOlderThan(c, referenceDate);
            if(f.listFiles().length == 0){
                f.delete();
            }
        }else{
            Date fileDate = new Date(f.lastModified());
            if(fileDate.before(referenceDate)){
                f.delete();
            }
        }
    }

    /**
     * Parses dd/MM/yyyy and returns whole days since that date's midnight. Text that does not
     * parse returns 0.
     */
    public static int daysSinceString(String dateStr){
        try {
            Date d = new SimpleDateFormat("dd/MM/yyyy").parse(dateStr);
            return daysSinceDate(d);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * TimeUnit conversion truncates toward zero, so 36 hours ago counts as 1 day and a future date
     * gives a negative count.
     */
    public static int daysSinceDate(Date d){
        Date now = new Date();
        long diffInMs = now.getTime() - d.getTime();
        return (int)TimeUnit.DAYS.convert(diffInMs, TimeUnit.MILLISECONDS);
    }
    /**
     * Both inputs are dates without a time, so the result is a multiple of 1440 minutes, apart
     * from daylight-saving shifts. A parse failure returns -1.
     */
    public static long minutesBetweenDates(String from, String to){
        long result = -1;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date dFrom = format.parse(from);
            Date dTo = format.parse(to);
            long diff = dTo.getTime() - dFrom.getTime();
            result = diff / (60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Same as minutesBetweenDates, except that the end date uses dashes (dd-MM-yyyy) while the
     * start date keeps slashes.
     */
    public static long minutesBetweenDashDates(String from, String to){
        long result = -1;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date dFrom = format.parse(from);
            Date dTo = format2.parse(to);
            long diff = dTo.getTime() - dFrom.getTime();
            result = diff / (60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Both times are parsed onto the same base day. For example, 08:00:00 to 09:30:30 gives 90,
     * because integer division drops the 30 seconds, and an earlier end time gives a negative
     * result.
     */
    public static long minutesBetweenTimes(String from, String to){
        long result = -1;
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        try {
            Date dFrom = format.parse(from);
            Date dTo = format.parse(to);
            long diff = dTo.getTime() - dFrom.getTime();
            result = diff / (60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Relies on Location.distanceTo for the distance between the points, truncated to whole
     * meters. Any exception returns -1.
     */
    public static int distanceMeters(double start_lat, double start_lon, double finish_lat, double finish_lon){
        try{
            Location targetLocation = new Location("");
            targetLocation.setLatitude(finish_lat);
            targetLocation.setLongitude(finish_lon);
            Location myLocation = new Location("");
            myLocation.setLatitude(start_lat);
            myLocation.setLongitude(start_lon);
            return (int) targetLocation.distanceTo(myLocation); //in meters
        }catch(Exception e){
            return -1;
        }
    }

    /**
     * Uses the system display density. For example, 30 dp at density 2.0 gives 60 px, with any
     * fraction truncated.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Produces ";key,value" for every entry, with a leading semicolon. Entry order follows HashMap
     * iteration and is not fixed.
     */
    public static String mapToString(HashMap<String, String> mp){
        String map = "";
        for(String key : mp.keySet()){
            map = map.concat(";" + key + "," + mp.get(key));
        }
        return map;
    }

    /**
     * Reverses mapToString. The empty piece before the leading semicolon is skipped, and so is any
     * piece that does not split into exactly two parts. For example, ";a,1;b,2" gives {a=1, b=2},
     * and a value containing a comma is dropped.
     */
    public static HashMap<String, String> stringToMap(String namesAndValues){
        HashMap<String, String> retMap = new HashMap<>();
        String[] namesAndValuesSplit = namesAndValues.split(";");
        for(String currentNameAndValue : namesAndValuesSplit){
            String[] singleNameAndValue = currentNameAndValue.split(",");
            if(singleNameAndValue.length == 2){
                retMap.put(singleNameAndValue[0], singleNameAndValue[1]);
            }
        }
        return retMap;
    }

    /**
     * Reads the whole file as UTF-8, or returns an empty string when reading fails.
     */
    public static String readFileText(File file) {
        String text;
        try {
            text = com.google.common.io.Files.toString(file, com.google.common.base.Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            text = "";
        }
        return text;
    }

    /**
     * Expects exactly 20 one-digit flags and otherwise returns the list unchanged. Index 14 never
     * gets a field, and an index gets one only when newNames has an entry for it. Indexes 17, 6
     * and 1 can also append linked sub-fields after their own field.
     */
    private static List<ReadingConfigView> addFieldsFromConfig(Appalto appalto, String[] requiredAttrs, String[] suggestedAttrs, List<ReadingConfigView> config){
        if(requiredAttrs.length == 20){
            for(int i = 0; i < requiredAttrs.length; i++){
                if(i == 14)
                    continue;
                if(AttributeNames.AttributeLabels.newNames.get(i) != null){
                    ReadingConfigView fieldConfig = buildFieldConfig(requiredAttrs, suggestedAttrs, i, AttributeNames.AttributeLabels.newNames.get(i), AttributeNames.AttributeLabels.names.get(i));
                    if(fieldConfig != null)
                        config.add(fieldConfig);

                    // The active flag is worked out the same way as in buildFieldConfig, with
                    // required first and suggested second, so the extra fields below appear
                    // exactly when the main field does.
                    Integer required = Ints.tryParse(requiredAttrs[i]);
                    if(required == null || required == 0)
                        required = Ints.tryParse(suggestedAttrs[i]);

                    // An active index 17 adds the fields named at indexes 6 and 20, then three
                    // plain new-location fields. A flag of 2 marks only the two named fields as
                    // mandatory.
                    if(i == 17 && required != null && required > 0){  //ADD SUBATTRIBUTES VANO/SUBVANO
                        ReadingConfigViewCensimento vanoConfig = new ReadingConfigViewCensimento();
                        ReadingConfigViewCensimento subvanoConfig = new ReadingConfigViewCensimento();
                        ReadingConfigView pianoNuovoConfig = new ReadingConfigViewCensimento("piano_nuovo", false, "piano_nuovo");
                        ReadingConfigView scalaNuovaConfig = new ReadingConfigViewCensimento("scala_nuova", false, "scala_nuova");
                        ReadingConfigView internoNuovoConfig = new ReadingConfigViewCensimento("interno_nuovo", false, "interno_nuovo");

                        vanoConfig.Label = AttributeNames.AttributeLabels.names.get(6);
                        subvanoConfig.Label = AttributeNames.AttributeLabels.names.get(20);
                        pianoNuovoConfig.Label = "piano_nuovo";
                        scalaNuovaConfig.Label = "scala_nuova";
                        internoNuovoConfig.Label = "interno_nuovo";

                        vanoConfig.FieldName = AttributeNames.AttributeLabels.newNames.get(6);
                        subvanoConfig.FieldName = AttributeNames.AttributeLabels.newNames.get(20);
                        vanoConfig.IsIndented = true;
                        subvanoConfig.IsIndented = false;
                        if(required == 2){
                            vanoConfig.IsRequired = true;
                            subvanoConfig.IsRequired = true;
                        }
                        config.add(vanoConfig);
                        config.add(subvanoConfig);
                        config.add(pianoNuovoConfig);
                        config.add(scalaNuovaConfig);
                        config.add(internoNuovoConfig);
                    }else if(i == 6 && required != null && required > 0){  //ADD SUBATTRIBUTES SUBVANO
                        ReadingConfigViewCensimento subvanoConfig = new ReadingConfigViewCensimento();
                        ReadingConfigView pianoNuovoConfig = new ReadingConfigViewCensimento("piano_nuovo", false, "piano_nuovo");
                        ReadingConfigView scalaNuovaConfig = new ReadingConfigViewCensimento("scala_nuova", false, "scala_nuova");
                        ReadingConfigView internoNuovoConfig = new ReadingConfigViewCensimento("interno_nuovo", false, "interno_nuovo");

                        subvanoConfig.Label = AttributeNames.AttributeLabels.names.get(20);
                        subvanoConfig.FieldName = AttributeNames.AttributeLabels.newNames.get(20);
                        subvanoConfig.IsIndented = false;
                        pianoNuovoConfig.Label = "piano_nuovo";
                        scalaNuovaConfig.Label = "scala_nuova";
                        internoNuovoConfig.Label = "interno_nuovo";
                        if(required == 2){
                            subvanoConfig.IsRequired = true;
                        }
                        config.add(subvanoConfig);
                        config.add(pianoNuovoConfig);
                        config.add(scalaNuovaConfig);
                        config.add(internoNuovoConfig);
                    }else if(i == 1 && appalto.censimento_sotto_locazione > 0 && required != null && required > 0){
                        ReadingConfigView notaConfig = new ReadingConfigViewCensimento("nota", false, "nota");
                        notaConfig.Label = "nota";
                        config.add(notaConfig);
                    }
                }
            }
        }
        return config;
    }

    /**
     * Any input other than exactly 100 characters gives an empty list.
     */
    public static List<ReadingConfigView> buildFields(Appalto appalto, String encodedFields, String tipoAnomalia) {
        List<ReadingConfigView> config = new ArrayList<>();
        if(encodedFields == null || encodedFields.length() != 100){
            return config;
        }
        // Cuts the string into five 20-character blocks. Block 0 holds the required flags, and the
        // anomaly type picks the block used for suggestions: G takes 1, E takes 2, A takes 3 and T
        // takes 4.
        Iterable<String> fieldChunks = Splitter.fixedLength(20).split(encodedFields);
        String[] fieldsArray = Iterables.toArray(fieldChunks, String.class);
        // Each character becomes one field's flag. For example, a '2' at position 5 of block 0
        // makes field 5 mandatory.
        String[] requiredAttrs = Iterables.toArray(Splitter.fixedLength(1).split(fieldsArray[0]), String.class);
        // with no known anomaly type, nothing is suggested beyond the required fields
        String[] suggestedAttrs = requiredAttrs;
        if(tipoAnomalia != null && tipoAnomalia.equals("A")){
            suggestedAttrs = Iterables.toArray(Splitter.fixedLength(1).split(fieldsArray[3]), String.class);
        }else if(tipoAnomalia != null && tipoAnomalia.equals("G")){
            suggestedAttrs = Iterables.toArray(Splitter.fixedLength(1).split(fieldsArray[1]), String.class);
        }else if(tipoAnomalia != null && tipoAnomalia.equals("E")){
            suggestedAttrs = Iterables.toArray(Splitter.fixedLength(1).split(fieldsArray[2]), String.class);
        }else if(tipoAnomalia != null && tipoAnomalia.equals("T")){
            suggestedAttrs = Iterables.toArray(Splitter.fixedLength(1).split(fieldsArray[4]), String.class);
        }
        config = addFieldsFromConfig(appalto, requiredAttrs, suggestedAttrs, config);
        return config;
    }
}
