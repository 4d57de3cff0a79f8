/*
 * Groups constants in nested static classes: string and integer codes, XML element names, date
 * patterns, request codes, preference and broadcast keys, and two maps from census attribute ids
 * to field names. Many codes are single letters reused across groups with different meanings, so a
 * value only makes sense together with the field it belongs to. Nothing is computed at runtime
 * except the two unmodifiable maps, which are built once when the class initializes.
 */
package app.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AttributeNames {

    /**
     * This is the four-letter text "null", not a Java null. String.valueOf on a null object
     * reference yields exactly this text, so only a null check tells the two apart.
     */
    public static final String STRING_NULL = "null";
    public static final String VALUE_NO_DATA = "NO_DATA";
    public static final String STRING_EMPTY = "";
    public static final String STRING_DISABLE = "0";

    /**
     * VALUE_EVERY and SEPARATOR_FIELD hold the same character, so a "*" found in text cannot be
     * told to be a wildcard or a separator by its value alone. Changing one constant does not
     * change the other.
     */
    public static final String VALUE_EVERY = "*";
    /**
     * "*" is a regex quantifier, so String.split("*") throws a PatternSyntaxException. Splitting
     * on this separator needs Pattern.quote or an escaped pattern.
     */
    public static final String SEPARATOR_FIELD = "*";
    public static final String SEPARATOR_FIELD_UND = "_";
    public static final String SEPARATOR_SPACE = " ";
    public static final String SEPARATOR_READING = " \n*/* ";
    public static final String SYMBOL_COMMA = ",";
    public static final String SYMBOL_POINT = ".";

    public static final int ACTIVATION_CODE = 123;

    public final static String POSITION_LIST = "POSITION_LIST";
    public final static String SPEECH_FIELD_TAKE_PIC = "scatta";

    /**
     * "HmacSHA1" is the standard Java name for HMAC with SHA-1, as accepted by
     * javax.crypto.Mac.getInstance, not a plain digest name. "UTF-8" is the standard charset name.
     */
    public static final String ENCODE_SHA1 = "HmacSHA1";
    public static final String ENCODE_UTF8 = "UTF-8";

    /**
     * At 20 rows per page, 45 rows fill three pages, and the last page holds 5.
     */
    public static final int ROWS_PER_PAGE = 20;


    /**
     * Date-pattern letters: dd is the two-digit day, MM the month number, yyyy the year, and HH
     * the hour from 0 to 23. Lowercase mm means minutes, so swapping MM and mm gives wrong fields
     * without any error. DAY, MONTH and YEAR each format one part alone.
     */
    public final static String DATETIME_FORMAT_DATE = "dd/MM/yyyy";
    /**
     * Same fields as DATETIME_FORMAT_DATE, with dashes instead of slashes, so text in one form
     * does not parse with the other.
     */
    public final static String DATETIME_FORMAT_DATE_DELETE = "dd-MM-yyyy";
    public final static String DATETIME_FORMAT_DATE_DAY = "dd";
    public final static String DATETIME_FORMAT_DATE_MONTH = "MM";
    public final static String DATETIME_FORMAT_DATE_YEAR = "yyyy";
    public final static String DATETIME_FORMAT_TIME = "HH:mm:ss";
    /**
     * DATE_FORMAT_2 quotes the letter T as a literal between date and time, and Z adds a numeric
     * zone offset such as +0100, which DATE_FORMAT_1 lacks.
     */
    public final static String DATE_FORMAT_1 = "yyyy-MM-dd HH:mm:ss";
    public final static String DATE_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * MMM writes the month as an abbreviated name that depends on the locale, unlike the numeric
     * MM used by every other pattern here.
     */
    public static final String DATETIMEFORMAT = "yyyy-MMM-dd HH:mm:ss";
    public static final String DATETIMEFORMAT_NOSEC = "yyyy-MM-dd HH:mm";
    /**
     * Both join date and time with a hyphen instead of a space; ESITO_CONTATTO drops the seconds.
     */
    public static final String DATETIMEFORMAT_SNIFFER = "dd/MM/yyyy-HH:mm:ss";
    public static final String DATETIMEFORMAT_ESITO_CONTATTO = "dd/MM/yyyy-HH:mm";

    /**
     * Date only, in the same order as the date part of DATE_FORMAT_1. Its fixed-width, year-first
     * digits sort as text in date order.
     */
    public static final String DATAFINE_FOMRAT_DATE = "yyyy-MM-dd";

    /**
     * As a negative day count, adding it to a date gives the date 20 days earlier.
     */
    public static final int DELETE_DAY_BEFORE = -20;


    /**
     * 24*60*60*1000 is computed in int arithmetic and equals 86,400,000, below the int limit, so
     * it widens to long without overflow. A product for many days in the same expression would
     * need a long factor.
     */
    public static final long TIME_DAY_MILLIS = 24 * 60 * 60 * 1000;

    public static final int TELELETTURA = 1;

    /**
     * 60,000 ms times 7 is 420,000 ms, or seven minutes.
     */
    public static final long TIME_GPS_GOOD = (1000 * 60) * 7;

    public static final String TAG_STEP = "GEA_STEP";

    public static final String TAG_CHECK = "GEA_CHECK";

    public static final int BEEP_TYPE_GOOD = 100;
    public static final int BEEP_TYPE_BAD = 150;

    public static final String RADIO_KEY_ALARM = "ERROR_FLAGS";

    /**
     * A receiver only gets a broadcast whose action string matches its filter exactly, so sender
     * and receiver must use these same constants.
     */
    public static final String BROADCAST_LETTURA_UPDATED = "it.fenletec.gea5.BROADCAST_LETTURA_UPDATED";

    public static final String BROADCAST_NEW_MESSAGE_RECEIVED = "it.fenletec.gea5.BROADCAST_NEW_MESSAGE_RECEIVED";

    /**
     * Entries saved under one key string are not found under a changed string, so renaming a value
     * here orphans data already saved.
     */
    public static final String PREF_FIRST_ACTIVATION = "pref_first_activation";

    public static final String PREF_MESSAGGIO_ID = "pref_messagio_id";

    public static final String PREF_KEY_URL_TRACKER = "PREF_KEY_URL_TRACKER";
    public static final String PREF_KEY_COMPANY_CODE = "PREF_KEY_COMPANY_CODE";
    public static final String PREF_TRACKER  = "PREF_KEY_TRACKER";

    public static final String PREF_BOMB_DAY = "GEA_BOMB";
    public static final String API_BOMB = "function_gea_bomb.php";


    public final static String MODE_NAVIGATION = "MODE_NAVIGATION";

    public final static int MATRICOLA_SEARCH_MODE_CONTAINS = 0;
    public final static int MATRICOLA_SEARCH_MODE_ENDS_WITH = 1;

    public static final int PREAVVISO_ATT_PRELIMINARE = 4;

    public static final int FLAG_RANGE_ALERT = 1;
    public static final int FLAG_RANGE_BLOCK = 2;

    public static class MatchedStringsConstants{
        /**
         * Each placeholder starts with "$", which is an end anchor in a regex and a group
         * reference in replaceAll replacement text. String.replace or Pattern.quote avoids both.
         * None is a prefix of another, so replacing one never cuts into another.
         */
        public static final String NOME_LETTURISTA = "$nome_letturista";

        public static final String TELEFONO_LETTURISTA = "$telefono_letturista";

        public static final String INDIRIZZO_COMPLETO = "$indirizzo_completo";

        public static final String LOCALITA_COMPLETA = "$localita_completa";

        public static final String DATA = "$data";

        public static final String ORA = "$ora";

    }

    public static class Regex{
        /**
         * Group 1 captures a bracketed name whose first character is "$", a digit or a letter,
         * followed by digits, letters or underscores. "[$data]" and "[nome_letturista]" match;
         * "[_x]" and "[a-b]" do not.
         */
        public static final String REG_PRINT_VALUE = "(\\[[$0-9a-zA-Z][0-9a-zA-Z_]*\\])";
        public static final String CONST_NEW_LINE = "\n";
    }

    public static class NavigationType{
        /**
         * Distinct ids from 0 to 4; a stored id only keeps its meaning while these numbers stay
         * unchanged.
         */
        public static final int NAVIGATION_LINEAR = 0;
        public static final int NAVIGATION_GEO = 1;
        public static final int NAVIGATION_ROUTE = 2;
        public static final int NAVIGATION_DEFALCHI = 3;
        public static final int NAVIGATION_MAP = 4;
    }

    public static class QueryField{
        public static final String FIELD_ROUTE = "zona";
    }

    public static class WalkBy{
        public static final String STEP_DISCOVERING_STARTED = "STEP_DISCOVERING_STARTED";
        public static final String STEP_DISCOVERING_FINISHED = "STEP_DISCOVERING_FINISHED";
    }

    /**
     * Shares its simple name with android.util.Log. A file that imports both by single-type import
     * does not compile, so one of them must be written qualified.
     */
    public static class Log{
        public static final String STEP_MAIN_MAINTENANCE = "APERTURA_MANUTENZIONE";
        public static final String STEP_MAIN_ADMIN = "APERTURA_AMMINISTRAZIONE";
        public static final String STEP_ADMIN_DETAIL = "AMMINISTRAZIONE_DETTAGLIO";
        /**
         * The three ": " suffixes let a detail be appended directly, so STEP_READING_DETAIL + "42"
         * gives "LETTURE_DETTAGLIO: 42". The other steps have no trailing separator.
         */
        public static final String STEP_MAINTENANCE_DETAIL = "MANUTENZIONE_DETTAGLIO: ";
        public static final String STEP_CHECK_CONTRACT_ACT = "CONTROLLO_APPALTO_ULTIMA_ATTIVITA";

        public static final String STEP_MAIN_SYNC = "APERTURA_TRASMISSIONE";


        public static final String STEP_MAIN_READINGS= "APERTURA_LETTURE";
        public static final String STEP_READING_DETAIL = "LETTURE_DETTAGLIO: ";
        public static final String STEP_READING_NAVIGATION = "APERTURA_LETTURE_NAVIGAZIONE: ";

        public static final String STEP_READING_SEARCH = "LETTURE_RICERCA";


    }

    public static class AttributeLabels{

        /**
         * Ids run from 0 to 18, then jump to 20. CENS_DATETIME_FIRST, CENS_GPS and CENS_SEAL have
         * no entry in either map below, so a lookup for them returns null.
         */
        public static final int CENS_ACC = 0;
        public static final int CENS_LOCATION = 1;
        public static final int CENS_MATR = 2;
        public static final int CENS_NUMB = 3;
        public static final int CENS_GAUGE = 4;
        public static final int CENS_YEAR = 5;
        public static final int CENS_STREETnUMB = 6;
        public static final int CENS_BUILDER = 7;
        public static final int CENS_MODEL = 8;
        public static final int CENS_BRAND = 9;
        public static final int CENS_CATEGORY = 10;
        public static final int CENS_FLOW = 11;
        public static final int CENS_UBIC = 12;
        public static final int CENS_DATETIME_FIRST = 13;
        public static final int CENS_GPS =14;
        public static final int CENS_TYPE_QUAD = 15;
        public static final int CENS_MATERIAL = 16;
        public static final int CENS_ADDRESS_AND_STNUMB = 17;
        public static final int CENS_SEAL = 18;
        public static final int CENS_STNUMB_BAR = 20;

        /**
         * Double-brace initialization fills an anonymous HashMap subclass in its instance
         * initializer, and the result is then wrapped read-only, so put or remove on the exposed
         * map throws UnsupportedOperationException. Example: newNames.get(CENS_MATR) is
         * "matricola_nuova".
         */
        public static final Map<Integer, String> newNames = Collections.unmodifiableMap(new HashMap<Integer, String>()
        {{
                put(CENS_ACC, "acc_nuova");
                put(CENS_LOCATION, "locazione_nuova");
                put(CENS_MATR, "matricola_nuova");
                put(CENS_NUMB, "cifre_nuove");
                put(CENS_GAUGE, "classe_nuova");
                put(CENS_YEAR, "anno_nuovo");
                put(CENS_STREETnUMB, "civico_nuovo");
                put(CENS_BUILDER, "fabbricante_nuovo");
                put(CENS_MODEL, "modello_nuovo");
                put(CENS_BRAND, "marca_nuova");
                put(CENS_CATEGORY, "categoria_merceologica_nuova");
                put(CENS_FLOW, "portata_nuova");
                put(CENS_UBIC, "ubicazione_nuova");
                put(CENS_TYPE_QUAD, "tipo_quadrante_nuovo");
                put(CENS_MATERIAL, "materiale_nuovo");
                put(CENS_ADDRESS_AND_STNUMB, "indirizzo_nuovo");
                put(CENS_STNUMB_BAR, "barrato_nuovo");
        }});

        /**
         * Holds the same keys as newNames, with names lacking the "_nuovo/_nuova" suffix; when an
         * id is added, both maps must get it.
         */
        public static final Map<Integer, String> names = Collections.unmodifiableMap(new HashMap<Integer, String>()
        {{
                // For example, names.get(CENS_CATEGORY) is "categoria_merceologica", while
                // newNames returns "categoria_merceologica_nuova" for the same id.
                put(CENS_ACC, "acc");
                put(CENS_LOCATION, "locazione");
                put(CENS_MATR, "matricola");
                put(CENS_NUMB, "cifre");
                put(CENS_GAUGE, "classe");
                put(CENS_YEAR, "anno");
                put(CENS_STREETnUMB, "civico");
                put(CENS_BUILDER, "fabbricante");
                put(CENS_MODEL, "modello");
                put(CENS_BRAND, "marca");
                put(CENS_CATEGORY, "categoria_merceologica");
                put(CENS_FLOW, "portata");
                put(CENS_UBIC, "ubicazione");
                put(CENS_TYPE_QUAD, "tipo_quadrante");
                put(CENS_MATERIAL, "materiale");
                put(CENS_ADDRESS_AND_STNUMB, "indirizzo");
                put(CENS_STNUMB_BAR, "barrato");
        }});
    }

    public static class DeviceSpentType {
        /**
         * Values run from 0 to 11, then 13; 12 is not defined.
         */
        public static final int SPENT_DEFAULT = 0;

        public static final int SPENT_1 = 1;
        public static final int SPENT_2 = 2;
        public static final int SPENT_3 = 3;
        public static final int SPENT_4 = 4;
        public static final int SPENT_5 = 5;
        public static final int SPENT_6 = 6;
        public static final int SPENT_7 = 7;
        public static final int SPENT_8 = 8;
        public static final int SPENT_9 = 9;
        public static final int SPENT_10 = 10;
        public static final int SPENT_11 = 11;
        public static final int SPENT_13 = 13;
    }

    public static class ReadingConfigLabel {
        /**
         * A display label with a space in it; an equality test must match it character for
         * character.
         */
        public static final String READING_DEVICE = "Lettura Contatore";
    }

    public static class ReadingCensimentoPosition {

        /**
         * The seven one-letter codes below are all distinct from one another; these two longer
         * codes are whole values of their own.
         */
        public static final String POSITION_CODE_SINGLE_P = "1PSOLO";
        public static final String POSITION_CODE_SINGLE_N= "1TSOLO";

        public static final String POSITION_CODE_LT = "S";
        public static final String POSITION_CODE_RT = "D";
        public static final String POSITION_CODE_HORIZ = "O";
        public static final String POSITION_CODE_VERT = "V";
        public static final String POSITION_CODE_BATT = "B";
        public static final String POSITION_CODE_GROUND = "T";
        public static final String POSITION_CODE_POZZ = "P";

    }

    public static class ReadingPrinterConfig{

        public static final String BARCODE = "barcode";
        public static final String DATAMATRIX = "datamatrix";
        public static final String CURRENTDATETIME = "currentdatetime";
    }

    public static class ReadingXmlPullParser{

        //TAG Main
        public static final String TAG_LAST_READING = "LastReading";
        /**
         * XML element names are case-sensitive, so each tag matches only when written exactly as
         * here.
         */
        public static  final String TAG_DAY_FROM_LAST_READING = "DayFromLastReading";


        //TAG Sezione ChoiceA
        public static final String TAG_CHOICE_A = "ChoiceA";

        //TAG Sezione ChoiceB
        public static final String TAG_CHOICE_B = "ChoiceB";

        //TAG Sezione Printer
        public static final String TAG_PRINTER = "Printer";

        //TAG Sezione Views
        public static final  String TAG_VIEWS = "Views";

        //TAG Altri tag
        public static  final String TAG_LABEL = "Label";
        public static final String TAG_CHECK_TAG  = "TagCheck";
        /**
         * "Censimento" is a prefix of "Censimento_V", so only an exact equality test tells the two
         * tags apart.
         */
        public static final String TAG_CENSIMENTO_V = "Censimento_V";
        public static final String TAG_CENSIMENTO = "Censimento";
        public static final String TAG_SEGNALAZIONE = "Segnalazione";
        public static final String TAG_ACTIVITY = "Attivita";
        public static final String TAG_AVVISO = "Avviso";
        public static final String TAG_LETTURA = "Lettura";
        public static final String TAG_PHOTO = "Photo";

        /**
         * "Magazzino" is likewise a prefix of "MagazzinoConsumabili", so the two tags need exact
         * comparison.
         */
        public static final String TAG_MAGAZZINO = "Magazzino";
        public static final String TAG_MAGAZZINO_CONSUMABILI = "MagazzinoConsumabili";



        public static final String TAG_ACT_TYPE = "ActType";// tipo di attivita
        public static final String TAG_ACT_REGULAREXPRESSIONS = "RegularExpressions";// raggruppa le regole della readingConfiguration
        public static final String TAG_ACT_DEFAULT_VALUE_FIELD = "DefaultValueField";// valore di default del controllo
        public static final String TAG_ACT_REGULAREXPRESSION = "RegularExpression";// raggruppa la singola regola e la label
        public static final String TAG_ACT_REGULAREXPRESSION_CODE = "RegularExpressionCode";// espressione conterente la regola
        public static final String TAG_ACT_REGULAREXPRESSION_FIELDNAME = "RegularExpressionFieldName";// label di errore
        public static final String TAG_ACT_TEXT_TYPE = "TextType";// tipo di text
        public static final String TAG_ACT_QRCODE = "QrCode";// tipo Qrcode da associare all'espressione

        public static class ReadingXmlMagazzinoTag{
            public static final String TAG_ARTICOLO = "Articolo";
        }

        public static class ReadingXmlActivityTag {

            /**
             * The modello, fabbricante, locazione, classe and marca values equal the matching
             * entries in AttributeLabels.names and CataloghiCategorieCodes. Changing one copy
             * breaks any equality between them.
             */
            public static final String TAG_ACT_LIST_MODEL = "modello";
            public static final String TAG_ACT_LIST_BUILDER = "fabbricante";
            public static final String TAG_ACT_LIST_LOCATION = "locazione";
            public static final String TAG_ACT_LIST_CLASS = "classe";
            public static final String TAG_ACT_LIST_GAUGE = "calibro";
            public static final String TAG_ACT_LIST_BRAND = "marca";

        }

        public static class ReadingDayFromLastReading {
            public static final String TAG_SPLIT_LIMIT = "DaySplitLimit";
        }



        public static class ReadingXmlAvvisoTag {

            public static final String TAG_AVVISO_COUNTER_PHOTO_REQUIRED = "CounterPhotoRequired";
        }

        public static class ReadingXmlPhotoTag {// tag per foto

            /**
             * Element names inside a photo section. Each overlay tag is separate, so each overlay
             * is named on its own.
             */
            public static final String TAG_PHOTO_RESOLUTION = "ImageResolution";
            public static final String TAG_PHOTO_INDEX = "PhotoIndex";
            public static final String TAG_PHOTO_OVERLAY_BACKGROUND_COLOR = "OverlayBgColor";
            public static final String TAG_PHOTO_OVERLAY_FOREGROUND_COLOR = "OverlayFgColor";
            public static final String TAG_PHOTO_ADD_DEVICE = "AddDeviceInfoOverlay";
            public static final String TAG_PHOTO_ADD_TIMESTAMP = "AddTimestampOverlay";
            public static final String TAG_PHOTO_ADD_GPS = "AddGpsInfoOverlay";
            public static final String TAG_PHOTO_ADD_PDR = "AddPdrInfoOverlay";
            public static final String TAG_PHOTO_ADD_READING = "AddReadingOverlay";
            public static final String TAG_PHOTO_ADD_REGNUMBER = "AddRegNumberOverlay";
            public static final String TAG_PHOTO_ADD_NEW_REGNUMBER = "AddNewRegNumberOverlay";
            public static final String TAG_PHOTO_ADD_CUSTOM = "AddCustomOverlay";
            /**
             * Matched exactly as written, including its spelling.
             */
            public static final String TAG_LABLE_PHOTO = "IsLablePhoto";
            public static final String TAG_PHOTO_ADD_RILEVAZIONE = "AddRilevazioneOverlay";

        }


        public static class ReadingXmlCommonTag{
            /**
             * IsFVSelect and IsNoFVSelect are different tags; neither is a prefix of the other.
             */
            public static final String TAG_COMMON_ORDER_NUMB = "OrderNumber";
            public static final String TAG_COMMON_FIELDNAME = "FieldName";
            public static final String TAG_COMMON_IS_REQUIRED = "IsRequired";
            public static final String TAG_COMMON_FLAG_CLOSE = "CloseJob";
            public static final String TAG_COMMON_IS_FV_SELECT = "IsFVSelect";
            public static final String TAG_COMMON_IS_NO_FV_SELECT = "IsNoFVSelect";
            public static final String TAG_COMMON_INDENTED = "IsIndented";
            public static final String TAG_COMMON_IS_FOTO_AVVISO = "IsFotoAvviso";
        }


    }

    public static class FtpSettings {
        /**
         * FTPClient timeout setters take milliseconds, so this value is fifteen seconds when used
         * there.
         */
        public static final int FtpTimeout = 15000;
        public static final String LogsFolder = "applogs";
        public static final String LavorazionePrefix = "lav";
    }


    public static class ReadingAnomalyStates {
        /**
         * Single-letter codes compared as strings and case-sensitive. "L" also appears as
         * TipoQuadranteCodes.LANCETTE and ActivityReadingType.READING_ACT_LIST, with other
         * meanings.
         */
        public static final String NORMAL = "L";
        public static final String LOWER = "B";
        public static final String HIGHER = "A";
        public static final String EQUAL_TO_PREC = "N";
        public static final String LOWER_THAN_PREC = "I";
        public static final String CLOSED_CONSUMING = "C";
    }

    public static class PreseSortTypes{
        /**
         * Sort ids for two different lists; 0 and 1 appear in both groups with different meanings.
         */
        public static final int ID= 0;
        public static final int DATETIME =1;
    }

    public static class LetturaSortTypes{
        /**
         * Consecutive ids from 0 to 9. Field names are kept as they stand, in mixed case.
         */
        public static final int Sequenza = 0;
        public static final int Indirizzo = 1;
        public static final int VieUfficio = 2;
        public static final int GiroLetturista = 3;
        public static final int ZonaLibroPagina = 4;
        public static final int Progressive = 5;
        public static final int Appuntamento = 6;
        public static final int CaricoGiro = 7;
        public static final int ZonaLibroPaginaIstruzione = 8;
        public static final int ProgressivoCaricoZonaLibroPaginaIstruzione = 9;
    }

    public static class LetturaStatoContatoreCodes {
        /**
         * "A" and "C" recur in AccessibilitaCodes and ActivityReadingType, so these codes only
         * mean open or closed in their own field.
         */
        public static final String READING_OPEN = "A";
        public static final String READING_CLOSE = "C";
    }


    public static class LetturaMode{
        public static final String Manual = "manual";
        public static final String WalkBy = "walkby";
    }

    public static class LetturaStatoCodes {
        /**
         * Three-letter state codes. ReadingListAdapter tests the literal "LET", the same text as
         * Read, so changing Read here does not change that check.
         */
        public static final String Empty = "NUL";
        public static final String Downloaded = "CAR";
        public static final String Read = "LET";
        public static final String Sent = "SPE";
        public static final String Assigned = "ASS";
        public static final String Reserved = "RIS";
    }

    public static class LetturaEseguitaCodes {
        /**
         * "N" is also TipoQuadranteCodes.NUMERICO and AccessibilitaCodes.NON_ACCESSIBILE.
         */
        public static final String READING_COMPLETE = "E";
        public static final String READING_INCOMPLETE = "N";
        public static final String READING_CODE_GIRO = "G";
    }


    public static class ActivityReadingType {
        /**
         * One-letter activity kinds; the checklist uses "K" because "C" is already taken by
         * choice.
         */
        public static final String READING_ACT_TEXT = "T";
        public static final String READING_ACT_CHOICE = "C";
        public static final String READING_ACT_LIST = "L";
        public static final String READING_ACT_CHECKLIST = "K";
    }


    public static class ActivityReadingTextType {
        /**
         * Lowercase values with underscores, matched as exact strings.
         */
        public static final String READING_ACT_TEXT_SINGLE_TEXT = "single_text";
        public static final String READING_ACT_TEXT_SINGLE_NUM = "single_num";
        public static final String READING_ACT_TEXT_MULTI = "multi";
    }

    public static class AccessibilitaCodes {
        /**
         * Three distinct single letters; "A" and "N" also occur in other groups with unrelated
         * meanings.
         */
        public static final String ACCESSIBILE = "A";
        public static final String PARZIALMENTE_ACCESSIBILE = "P";
        public static final String NON_ACCESSIBILE = "N";
    }

    public static class TipoRilevazioneCodes {
        /**
         * The two codes differ only in their second letter, and an equality test is
         * case-sensitive.
         */
        public static final String CORRETTO = "Cr";
        public static final String CORRETTORE = "Ct";
    }

    public static class TipoQuadranteCodes {
        public static final String NUMERICO = "N";
        public static final String LANCETTE = "L";
    }

    public static class CataloghiCategorieCodes {
        /**
         * Each value equals the names entry for the matching attribute. For example, MARCA and
         * names.get(CENS_BRAND) are both "marca".
         */
        public static final String MODELLO = "modello";
        public static final String FABBRICANTE = "fabbricante";
        public static final String MARCA = "marca";
        public static final String CATEGORIA_MERCEOLOGICA = "categoria_merceologica";
        public static final String CLASSE = "classe";
        public static final String PORTATA = "portata";
        public static final String MATERIALE = "materiale";
    }

    public static class PrinterDevice {
        /**
         * Integer ids for printer kinds: DEFAULT is 0, and four named kinds take 1 to 4.
         */
        public static final int DEFAULT = 0;
        public static final int SEWOO = 1;
        public static final int ARGOX = 2;
        public static final int INTERMEC = 3;
        public static final int ZEBRA = 4;
    }

    public static class PhotoResolutionCodes {
        /**
         * Codes do not follow size order: 1 is the smallest resolution and 2 the largest.
         * Comparing codes numerically therefore does not compare sizes.
         */
        public static final int RES_640X480 = 0;
        public static final int RES_320X240 = 1;
        public static final int RES_1024X768 = 2;
    }

    public static class GestType {
        /**
         * Numeric-looking codes kept as strings, so they must be compared with equals, not as
         * numbers.
         */
        public static final String GEST_TYPE_HEAT = "13";

        public static final String GEST_TYPE_HEAT_T1 = "80";

        public static final String GEST_TYPE_HEAT_T2 = "81";
    }


    public static class FornituraCodes {
        /**
         * One letter per kind of supply. "A" here also means ACCESSIBILE and READING_OPEN in other
         * groups.
         */
        public static final String TELERISCALDAMENTO = "T";
        public static final String GAS = "G";
        public static final String LUCE = "E";
        public static final String ACQUA = "A";
    }


    public static class ActivityActions {
        public static final String ACTION_CLOSE_APP = "CLOSE_APP";
    }

    public static class ActivityRequestTypes {

        /**
         * All codes are distinct and below 65,536, the 16-bit limit that FragmentActivity places
         * on request codes. A new code must stay in that range and must not repeat an existing
         * one.
         */
        public static final int REQ_BARCODE = 40001;
        public static final int REQ_GEOLOCATION = 40002;

        public static final int REQ_VIEWPAGER_READING = 60000;
        public static final int REQ_VIEWPAGER_READING_FILTER = 60001;
        public static final int REQ_VIEWPAGER_READING_SEARCH = 60002;

        public static final int REQ_READING_CONTENT_CAMERA = 48001;
        public static final int REQ_READING_CONTENT_PRINTER = 49001;
        public static final int REQ_READING_CONTENT_SIGNATURE = 49002;
        public static final int REQ_READING_CONTENT_PRINTER_WITHOUT_CLOSING = 49003;
        public static final int REQ_READING_CONTENT_PUNTO_PRESA_EDIT = 49004;
        public static final int REQ_READING_CONTENT_PUNTO_EROGAZIONE_EDIT = 49005;
        public static final int REQ_READING_CONTENT_SUMMARY = 49006;

        public static final int REQ_READING_FILTER = 50001;
        public static final int REQ_SEARCH = 50002;
        public static final int REQ_SORT = 50003;

        /**
         * 6003 has four digits and differs from the five-digit 6000x codes above.
         */
        public static final int REQ_SEARCH_FRAGMENT = 6003;

    }

    /**
     * Public and not final, so any code may reassign it, and every later reader sees the new
     * value.
     */
    public static String folder = "photos";// directory dove vengono salvate le foto

}
