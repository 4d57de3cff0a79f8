/*
 * Turns a configuration XML string into a ReadingConfig holding a list of view settings objects.
 * parseConfigXml strips newlines, turns &lt; and &gt; back into brackets, then walks the pull
 * parser events. A view start tag creates a fresh settings object and records its kind in
 * nodeView. Each text event is kept in labelTxt. An end tag either appends the finished view to
 * readingConfig.views or, for a field tag, passes labelTxt to a setter that picks its target
 * object from nodeView. All of this state lives in instance fields, so one instance parses one
 * document at a time, and field tags must come after their view's start tag.
 */
package it.fenletec.gea5.common;

import android.graphics.Color;
import android.util.Log;

import com.google.common.primitives.Ints;

import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigDayFromLastReading;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfigViewAvviso;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimentoV;
import it.fenletec.gea5.config.reading.ReadingConfigViewCheckTag;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzino;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzinoConsumabili;
import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseConfigXmlHelper {


    //region [Private variables]


    /**  tmp holder for text value */
    private String labelTxt;

    /** tmp holder for node view value */
    private String nodeView;

    /** tmp holder of Reading Cofiguration of view */
    private ReadingConfig readingConfig;
    /**
     * One slot per view kind. A start tag for that kind replaces the slot with a new object, and
     * field setters write into whichever slot nodeView names.
     */
    private ReadingConfigViewLettura currentReadingLettura;
    private ReadingConfigViewAct currentReadingActivity;
    private ReadingConfigViewCensimento currentReadingCensimento;
    private ReadingConfigViewCensimentoV currentReadingCensimentoV;
    private ReadingConfigViewPrinter currentReadingPrinter;
    private ReadingConfigViewSegnalazioni currentReadingSegnalazione;
    private ReadingConfigViewPhoto currentReadingPhoto;
    private ReadingConfigViewMagazzino currentReadingMagazzino;
    private ReadingConfigViewMagazzinoConsumabili currentReadingMagazzinoConsumabili;
    private ReadingConfigViewCheckTag currentReadingCheckTag;
    private ReadingConfigViewAvviso currentReadingAvviso;
    private ReadingConfigDayFromLastReading currentReadingDayFromLastReading;
    //endregion


    //region [Constructor]
    public ParseConfigXmlHelper()
    {
        initReadingConfigView();

    }
    //endregion


    //region [Private methods]
    private void initReadingConfigView()
    {

    }

    /**
     * Builds a parser that reads the whole string through a StringReader. It starts at
     * START_DOCUMENT, so the first getEventType() in parseConfigXml reports that event.
     */
    private XmlPullParser setNewXmlPullParser( XmlPullParserFactory factory, String xmlString) throws XmlPullParserException {
        XmlPullParser newParser = factory.newPullParser();
        newParser.setInput(new StringReader(xmlString));
        return newParser;
    }

    /**
     * Namespace awareness makes getName() return the local name, so a prefixed tag such as x:Label
     * still matches "Label" in the comparisons below.
     */
    private XmlPullParserFactory setXmlPullParserFactoryInstance() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }
    //endregion


    //region [Public methods]
    public ReadingConfig parseConfigXml( String strXmlParse) throws  XmlPullParserException, IOException
    {
        //region resetting the working variables

        currentReadingLettura = null;
        currentReadingCensimento = null;
        currentReadingCensimentoV = null;
        currentReadingPrinter = null;
        currentReadingPhoto = null;
        currentReadingSegnalazione = null;
        currentReadingActivity = null;
        currentReadingCheckTag = null;
        currentReadingAvviso = null;
        currentReadingDayFromLastReading = null;
        // nodeView starts null so that the setters with a null check ignore field tags seen before
        // any view tag.
        nodeView = null;

        //endregion


        //region set a xml string without "\n" character
        String cleanedXmlString = strXmlParse.replaceAll("\n", "");
        // Newline removal keeps line breaks from showing up as text events between tags, but
        // spaces, tabs and carriage returns stay, so indentation still yields whitespace text
        // events. Unescaping lets escaped markup parse as real tags:
        // "&lt;Label&gt;A&lt;/Label&gt;" becomes "<Label>A</Label>". Other entities such as &amp;
        // are left for the parser.
        cleanedXmlString = cleanedXmlString.replaceAll("&lt;", "<");
        cleanedXmlString = cleanedXmlString.replaceAll("&gt;", ">");

        // Logs the whole unescaped document at debug level.
        Log.d("LOG_XML", "CONFIGRATION XML FILE " + " " + cleanedXmlString);

        //endregion



        String name;
        XmlPullParserFactory factory = setXmlPullParserFactoryInstance();
        XmlPullParser parser = setNewXmlPullParser(factory, cleanedXmlString);

        // The loop handles one event per pass until END_DOCUMENT. parser.next() at the bottom
        // advances it, so no case may pull further events itself.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            // getName() is null for text and document events. Only the START_TAG and END_TAG
            // branches read name, so that null is never compared.
            name = parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:

                    // Tag names match case-insensitively and in full. Censimento_V and
                    // MagazzinoConsumabili therefore never fall into the Censimento or Magazzino
                    // branches, and the branch order does not matter.
                    if( isEqualTagName(name,"Views"))
                    {
                        // readingConfig is only created here and is not cleared at the start of a
                        // call, so every view end tag below needs a Views element to have opened
                        // first.
                        readingConfig = new ReadingConfig();
                    }
                    else if (  isEqualTagName(name,"DayFromLastReading") ) // lettura day from last read
                    {
                        // Each view start tag replaces its slot with a new object and switches
                        // nodeView. A second element of the same kind therefore yields a second,
                        // separate object in the list.
                        currentReadingDayFromLastReading = new ReadingConfigDayFromLastReading();
                        nodeView = "DayFromLastReading";
                    }
                    else if( isEqualTagName(name,"Lettura")) // lettura
                    {
                        currentReadingLettura = new ReadingConfigViewLettura();
                        nodeView = "Lettura";
                    }
                    else if (   isEqualTagName(name,"Censimento") ) // censimento
                    {
                        currentReadingCensimento = new ReadingConfigViewCensimento();
                        nodeView = "Censimento";
                    }
                    else if( name.equalsIgnoreCase("Printer"))  // printer
                    {
                        // equalsIgnoreCase here gives the same result as isEqualTagName.
                        currentReadingPrinter = new ReadingConfigViewPrinter();
                        nodeView = "Printer";
                    }
                    else if( isEqualTagName(name,"Photo") ) // Photo
                    {
                        currentReadingPhoto = new ReadingConfigViewPhoto();
                        nodeView = "Photo";
                    }
                    else if (   isEqualTagName(name,"Segnalazione")) // Segnalazione
                    {
                        currentReadingSegnalazione = new ReadingConfigViewSegnalazioni();
                        nodeView = "Segnalazione";
                    }
                    else if( isEqualTagName(name, "Censimento_V")) // CENSIMENTO_V
                    {
                        currentReadingCensimentoV = new ReadingConfigViewCensimentoV();
                        nodeView = "Censimento_V";
                    }
                    else if( isEqualTagName(name,"Attivita"))
                    {
                        currentReadingActivity = new ReadingConfigViewAct();
                        nodeView = "Attivita";
                    }
                    else if( isEqualTagName(name,"TagCheck"))
                    {
                        currentReadingCheckTag = new ReadingConfigViewCheckTag();
                        nodeView = "TagCheck";
                    }
                    else if(isEqualTagName(name,"Magazzino"))
                    {
                        currentReadingMagazzino = new ReadingConfigViewMagazzino();
                        nodeView = "Magazzino";
                    }
                    else if(isEqualTagName(name,"MagazzinoConsumabili"))
                    {
                        currentReadingMagazzinoConsumabili = new ReadingConfigViewMagazzinoConsumabili();
                        nodeView = "MagazzinoConsumabili";
                    }
                    else if(isEqualTagName(name,"RegularExpressions"))
                    {
                        // RegularExpressions and RegularExpression attach to the most recent
                        // Attivita object, so they must sit inside an Attivita element. Each
                        // RegularExpression appends an empty entry that the RegularExpressionCode
                        // and RegularExpressionFieldName end tags later fill in.
                        currentReadingActivity.regularExpressions = new ArrayList<ReadingConfigViewAct.RegularExpression>();
                    }
                    else if(isEqualTagName(name,"RegularExpression"))
                    {
                        currentReadingActivity.regularExpressions.add(new ReadingConfigViewAct.RegularExpression());
                    }
                    else if( isEqualTagName(name, "Avviso"))
                    {
                        currentReadingAvviso = new ReadingConfigViewAvviso();
                        nodeView = "Avviso";
                    }
                    break;
                // At an end tag, labelTxt still holds the last text event; for <Label>Lettura
                // 1</Label> that is "Lettura 1". An empty element such as <Label/> produces no
                // text event, so it reuses whatever text came before it, possibly indentation
                // whitespace.
                case XmlPullParser.END_TAG:

                    if( isEqualTagName (name,"Lettura")) // lettura
                    {
                        // Views are added when they close, after their field tags have written
                        // into them, so list order follows the order of the closing tags.
                        readingConfig.views.add(currentReadingLettura);
                    }
                    else if( isEqualTagName (name,"DayFromLastReading"))
                    {
                        // DayFromLastReading objects are appended like views, although only
                        // DaySplitLimit writes into them here.
                        readingConfig.views.add(currentReadingDayFromLastReading);
                    }
                    else if(   isEqualTagName (name,"Censimento") )
                    {
                        readingConfig.views.add(currentReadingCensimento);
                    }
                    else if(   isEqualTagName (name,"Censimento_V") )
                    {
                        readingConfig.views.add(currentReadingCensimentoV);
                    }
                    else if( name.equalsIgnoreCase("Printer")) // PRINTER
                    {
                        readingConfig.views.add(currentReadingPrinter);
                    }
                    else if(   isEqualTagName (name,"Photo")) // Photo
                    {
                        readingConfig.views.add(currentReadingPhoto);
                    }
                    else if(   isEqualTagName (name,"Segnalazione")) // Segnalazione
                    {
                        readingConfig.views.add(currentReadingSegnalazione);
                    }
                    else if(   isEqualTagName (name,"Attivita")) // Actity view
                    {
                        readingConfig.views.add(currentReadingActivity);
                    }
                    else if( isEqualTagName (name, "Magazzino"))
                    {
                        readingConfig.views.add(currentReadingMagazzino);
                    }
                    else if( isEqualTagName (name, "MagazzinoConsumabili"))
                    {
                        readingConfig.views.add(currentReadingMagazzinoConsumabili);
                    }
                    else if( isEqualTagName (name, "TagCheck"))
                    {
                        readingConfig.views.add(currentReadingCheckTag);
                    }
                    else if( isEqualTagName (name,"Avviso"))
                    {
                        readingConfig.views.add(currentReadingAvviso);
                    }
                    else
                        if(   isEqualTagName (name,"Label"))
                        {
                            // Field tags carry no owner of their own: nodeView, the kind of the
                            // last view start tag, decides which object receives labelTxt.
                            // nodeView is not reset when a view closes, so a field after a view's
                            // end tag still goes to that view.
                            setLabelValue( nodeView);
                        }
                        else if(   isEqualTagName (name,"FieldName"))
                        {
                            setFieldNameValue( nodeView);
                        }
                        else if ( isEqualTagName (name,"IsRequired")  )
                        {
                            setRequiredValue( nodeView);
                        }
                        else if(   isEqualTagName (name,"IsFotoAvviso") ) // RECORD PHOTO
                        {
                            // These three tags write straight into the Photo or Segnalazione slot
                            // without checking nodeView, so they expect that kind of element to be
                            // the one being read.
                            currentReadingPhoto.isFotoAvviso = Boolean.parseBoolean(labelTxt);
                        }
                        else if(   isEqualTagName (name,"IsFVSelect") )  // SEGNALAZIONE on and off
                        {
                            currentReadingSegnalazione.IsFVSelect = Boolean.parseBoolean(labelTxt);
                        }
                        else if(   isEqualTagName (name,"IsNoFVSelect") ) // SEGNALAZIONE
                        {
                            currentReadingSegnalazione.IsNoFVSelect = Boolean.parseBoolean(labelTxt);
                        }
                        else if(   isEqualTagName (name,"CounterPhotoRequired")) // RECORD PHOTO AVVISO REQUIRED
                        {
                            // CounterPhotoRequired always goes to the Avviso slot, whatever
                            // nodeView names, as long as it is not null.
                            setAvvisoCounterPhotoRequiredValue (nodeView);
                        }
                        else if(   isEqualTagName (name,"DaySplitLimit")) // DAY FROM LAST READING
                        {
                            setDaySplitLimit (nodeView);
                        }
                        else if(   isEqualTagName (name,"PrintContent") ) // PRINTER
                        {
                            // From PrintContent through AddNewRegNumberOverlay the setters ignore
                            // nodeView: PrintContent targets Printer, IsIndented targets
                            // Censimento, and the rest target Photo.
                            setPrintContent();
                        }
                        else if(   isEqualTagName (name,"IsIndented") )  // CENSIMENTO
                        {
                            setIndentedValue();

                        }
                        else if( isEqualTagName (name,"PhotoIndex"))
                        {
                            setPhotoIndexValue();

                        }
                        else if( isEqualTagName (name,"ImageResolution"))
                        {
                            setImageResolutionValue();

                        }
                        else if( isEqualTagName (name,"AddTimestampOverlay"))
                        {
                            setAddTimestampOverlay();
                        }
                        else if( isEqualTagName (name,"AddDeviceInfoOverlay"))
                        {
                            setAddDeviceInfoOverlay();
                        }
                        else if( isEqualTagName (name,"IsLablePhoto"))
                        {
                            setIsLablePhoto();

                        }
                        else if( isEqualTagName (name,"AddPdrInfoOverlay"))
                        {
                            setAddPdrInfoOverlay();
                        }
                        else if( isEqualTagName (name,"AddGpsInfoOverlay"))
                        {
                            setAddGpsInfoOverlay();
                        }
                        else if( isEqualTagName (name,"AddReadingOverlay"))
                        {
                            setAddReadingOverlay();
                        }
                        else if( isEqualTagName (name,"AddRilevazioneOverlay"))
                        {
                            setAddRilevazioneOverlay();
                        }
                        else if( isEqualTagName (name,"AddCustomOverlay"))
                        {
                            setAddCustomOverlay();
                        }
                        else if( isEqualTagName (name,"OverlayBgColor"))
                        {
                            setCustomOverlayBgColor();
                        }
                        else if( isEqualTagName (name,"OverlayFgColor"))
                        {
                            setCustomOverlayFgColor();
                        }
                        else if( isEqualTagName (name,"AddRegNumberOverlay"))
                        {
                            setAddRegNumberOverlay();
                        }
                        else if( isEqualTagName (name,"AddNewRegNumberOverlay"))
                        {
                            setAddNewRegNumberOverlay();
                        }
                        else if( isEqualTagName (name,"OrderNumber"))
                        {
                            // OrderNumber and CloseJob follow nodeView across several view kinds,
                            // each with its own list of supported kinds.
                            setOrderNumber (nodeView);
                        }
                        else if( isEqualTagName(name, "CloseJob"))
                        {
                            setCloseJob (nodeView);
                        }
                        else if( isEqualTagName(name,"ChoiceA"))
                        {
                            // ChoiceA through QrCode, and Articolo, act only when nodeView names
                            // one specific kind, and otherwise do nothing.
                            setChoiceALabel (nodeView);
                        }
                        else if( isEqualTagName(name,"ChoiceB"))
                        {
                            setChoiceBLabel (nodeView);
                        }
                        else if( isEqualTagName(name,"ActType"))
                        {
                            setActivityType (nodeView);
                        }
                        else if( isEqualTagName(name, "LastReading"))
                        {
                            setLastReading (nodeView);
                        }
                        else if( isEqualTagName(name,"TextType"))
                        {
                            setActivityTextType (nodeView);
                        }
                        else if( isEqualTagName(name,"QrCode"))
                        {
                            setActivityQrCode (nodeView);

                        }
                        else if( isEqualTagName(name, "RegularExpressionCode"))
                        {
                            // Fills the last entry appended by a RegularExpression start tag. With
                            // two RegularExpression elements, size()-1 is 1, the second entry.
                            // With no preceding RegularExpression the list is empty and get(-1)
                            // throws.
                            currentReadingActivity.regularExpressions.get(currentReadingActivity.regularExpressions.size()-1).code = labelTxt;
                        }
                        else if( isEqualTagName(name,  "RegularExpressionFieldName"))
                        {
                            currentReadingActivity.regularExpressions.get(currentReadingActivity.regularExpressions.size()-1).fieldName = labelTxt;
                        }
                        else if( isEqualTagName(name, "DefaultValueField"))
                        {
                            // DefaultValueField is stored as raw text on the current Attivita
                            // object, independent of nodeView.
                            currentReadingActivity.defaultValueField = labelTxt;
                        }
                        else if( isEqualTagName(name,"Articolo"))
                        {
                            setArticolo(nodeView);
                        }

                    break;
                case XmlPullParser.TEXT:
                    // Every text event overwrites labelTxt, including whitespace between tags, so
                    // only text directly before an end tag reaches a setter.
                    labelTxt = parser.getText();
                    break;
            }
            eventType = parser.next();
        }
        // Returns the object built under the last Views start tag, holding every view closed after
        // it.
        return readingConfig;

    }

    //region [setter of field attributes]
    private void setAvvisoCounterPhotoRequiredValue(String nodeView) {
        // A non-numeric or empty value is caught and logged, leaving CounterPhotoRequired
        // unchanged: "3" sets 3, while "three" keeps the old value. Integer.parseInt does not
        // trim, so " 3" also fails.
        try
        {
            if( nodeView != null)
                currentReadingAvviso.CounterPhotoRequired = Integer.parseInt(labelTxt);
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the Avviso counter: DaySplitLimit takes labelTxt as an int, and a parse
     * failure is logged without changing the field.
     */
    private void setDaySplitLimit(String nodeView) {
        try
        {
            if( nodeView != null)
            {
                currentReadingDayFromLastReading.DaySplitLimit = Integer.parseInt(labelTxt);
            }
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive whole-name comparison used for both tag names and nodeView values. The
     * first argument must not be null, since equalsIgnoreCase is called on it; a null second
     * argument just gives false.
     */
    private Boolean isEqualTagName( String parsedXmlName, String stringToCheck )
    {
        return parsedXmlName.equalsIgnoreCase(stringToCheck);
    }


    /**
     * Copies labelTxt into the Label of the view named by nodeView. DayFromLastReading, TagCheck
     * and Avviso have no branch, so a Label inside them is dropped, and a null nodeView makes the
     * call do nothing.
     */
    private void setLabelValue( String nodeView)
    {
        if( nodeView != null)
        {
            if( isEqualTagName(nodeView,"Lettura"))
            {
                currentReadingLettura.Label = labelTxt;
            }
            else
            if( isEqualTagName(nodeView,"Printer"))
            {
                currentReadingPrinter.Label = labelTxt;
            }
            else if (  isEqualTagName(nodeView, "Censimento" ))
            {
                currentReadingCensimento.Label = labelTxt;
            }
            else if (  isEqualTagName(nodeView, "Censimento_V"))
            {
                currentReadingCensimentoV.Label = labelTxt;
            }
            else if (  isEqualTagName(nodeView, "Segnalazione"))
            {
                currentReadingSegnalazione.Label = labelTxt;
            }
            else if (  isEqualTagName(nodeView, "Photo"))
            {
                currentReadingPhoto.Label = labelTxt;
            }
            else if( isEqualTagName(nodeView,"Attivita"))
            {
                currentReadingActivity.Label = labelTxt;
            }
            else if( isEqualTagName(nodeView, "Magazzino" ))
            {
                currentReadingMagazzino.Label = labelTxt;
            }
            else if( isEqualTagName(nodeView, "MagazzinoConsumabili" ))
            {
                currentReadingMagazzinoConsumabili.Label = labelTxt;
            }
        }
    }

    /**
     * Only Censimento, Segnalazione, Attivita and Magazzino take a FieldName. nodeView is the
     * first argument to isEqualTagName, so a view start tag must already have set it.
     */
    private void setFieldNameValue( String nodeView)
    {
        if ( isEqualTagName(nodeView, "Censimento"))
        {
            currentReadingCensimento.FieldName = labelTxt;
        }
        else if( isEqualTagName(nodeView,"Segnalazione"))
        {
            currentReadingSegnalazione.FieldName = labelTxt;
        }
        else if( isEqualTagName(nodeView, "Attivita"))
        {
            currentReadingActivity.FieldName = labelTxt;
        }
        else if( isEqualTagName(nodeView, "Magazzino"))
        {
            currentReadingMagazzino.FieldName = labelTxt;
        }
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; "yes", "1", an empty
     * string or null all give false.
     */
    private void setRequiredValue( String nodeView)
    {
        if( nodeView == null ) return;

        if( isEqualTagName(nodeView,"Printer"))
        {
            currentReadingPrinter.IsRequired = Boolean.parseBoolean(labelTxt);

        }
        else if ( isEqualTagName(nodeView,"Censimento") )
        {
            currentReadingCensimento.IsRequired = Boolean.parseBoolean(labelTxt);
        }
        else if( isEqualTagName(nodeView, "Attivita"))
        {
            currentReadingActivity.IsRequired = Boolean.parseBoolean(labelTxt);
        }
        else if( isEqualTagName(nodeView,"Photo"))
        {
            currentReadingPhoto.isRequired = Boolean.parseBoolean(labelTxt);
        }
        else if( isEqualTagName(nodeView, "Segnalazione"))
        {
            currentReadingSegnalazione.IsRequired = Boolean.parseBoolean(labelTxt);
        }
        else if( isEqualTagName(nodeView, "Avviso"))
        {
            currentReadingAvviso.IsRequired = Boolean.parseBoolean(labelTxt);
        }
        else if( isEqualTagName(nodeView, "Magazzino" ))
        {
            currentReadingMagazzino.IsRequired = Boolean.parseBoolean(labelTxt);
        }
        else if( isEqualTagName(nodeView, "TagCheck"))
        {
            currentReadingCheckTag.IsRequired = Boolean.parseBoolean(labelTxt);
        }

    }

    /**
     * Stores the raw text on the Printer slot, whatever nodeView is.
     */
    public void setPrintContent() {

        currentReadingPrinter.PrintContent = labelTxt;
    }

    /**
     * Logs the raw value before storing it; only the text true, in any case, gives true.
     */
    private void setIndentedValue() { Log.d("LOG_XML", "is indented ? " +labelTxt);
        currentReadingCensimento.IsIndented = Boolean.parseBoolean(labelTxt);

    }

    /**
     * There is no try here, so a non-numeric PhotoIndex or ImageResolution throws
     * NumberFormatException out of parseConfigXml and stops the parse.
     */
    private void setPhotoIndexValue() {
        currentReadingPhoto.PhotoIndex = Integer.parseInt(labelTxt);
    }

    private void setImageResolutionValue() {
        currentReadingPhoto.ImageResolution = Integer.parseInt(labelTxt);
    }

    private void setAddTimestampOverlay() {
        currentReadingPhoto.addTimestampOverlay = Boolean.parseBoolean(labelTxt);
    }

    private void setAddDeviceInfoOverlay() {
        currentReadingPhoto.addDeviceInfoOverlay = Boolean.parseBoolean(labelTxt);
    }

    private void setIsLablePhoto() {
        currentReadingPhoto.isLablePhoto = Boolean.parseBoolean(labelTxt);
    }

    private void setAddPdrInfoOverlay() {
        currentReadingPhoto.addPdrInfoOverlay = Boolean.parseBoolean(labelTxt);
    }

    private void setAddGpsInfoOverlay() {
        currentReadingPhoto.addGpsInfoOverlay = Boolean.parseBoolean(labelTxt);
    }

    private void setAddReadingOverlay() {
        currentReadingPhoto.addReadingOverlay = Boolean.parseBoolean(labelTxt);
    }

    private void setCustomOverlayBgColor() {
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name like
        // "red" and returns a packed int. Any other text throws IllegalArgumentException, which is
        // logged, and the previous colour stays in place.
        try { currentReadingPhoto.backgroundOverlayColor = Color.parseColor(labelTxt); } catch( IllegalArgumentException e) { e.printStackTrace(); }
    }

    private void setCustomOverlayFgColor() {
        try { currentReadingPhoto.foregroundOverlayColor = Color.parseColor(labelTxt); }catch( IllegalArgumentException e) { e.printStackTrace(); }
    }

    private void setAddRilevazioneOverlay() {
        // Unlike the other overlay settings, this one and AddCustomOverlay keep the raw text
        // instead of a boolean.
        currentReadingPhoto.addRilevazioneOverlay  = labelTxt;
    }

    private void setAddCustomOverlay() {
        currentReadingPhoto.addCustomOverlay = labelTxt ;
    }

    private void setAddRegNumberOverlay() {
        currentReadingPhoto.addRegNumberInfoOverlay = Boolean.parseBoolean(labelTxt);
    }

    private void setAddNewRegNumberOverlay() {
        currentReadingPhoto.addNewRegNumberInfoOverlay= Boolean.parseBoolean(labelTxt);
    }

    /**
     * The ChoiceA, ChoiceB, ActType, TextType and QrCode setters act only when nodeView is
     * Attivita and otherwise ignore the tag.
     */
    private void setChoiceALabel( String nodeView )
    {
        if( isEqualTagName(nodeView , "Attivita"))
            currentReadingActivity.FieldChoiceA = labelTxt;
    }

    private void setChoiceBLabel( String nodeView)
    {
        if( isEqualTagName(nodeView, "Attivita"))
            currentReadingActivity.FieldChoiceB = labelTxt;
    }

    private void setActivityType( String nodeView )
    {
        if( isEqualTagName(nodeView, "Attivita"))
            currentReadingActivity.TypeAct = labelTxt;
    }

    private void setLastReading( String nodeView )
    {
        // LastReading is applied only inside a Lettura view; parseBoolean gives false for any text
        // but "true".
        if( isEqualTagName(nodeView, "Lettura"))
        {
            try {
                currentReadingLettura.LastReading = Boolean.parseBoolean(labelTxt);
            } catch ( Exception e)
            {
                currentReadingLettura.LastReading = false;
                e.printStackTrace();
            }
        }
    }

    private void setActivityTextType( String nodeView )
    {
        if( isEqualTagName(nodeView, "Attivita"))
            currentReadingActivity.TextType = labelTxt;
    }

    private void setActivityQrCode( String nodeView )
    {
        if( isEqualTagName(nodeView, "Attivita"))
            currentReadingActivity.QrCode= Boolean.parseBoolean(labelTxt);
    }

    /**
     * Ints.tryParse returns null instead of throwing when the text is not a plain base-10 int: "2"
     * gives 2 and "2a" gives null. A null nodeView returns early.
     */
    private void setOrderNumber(String nodeView) {
        if( nodeView == null ) return;

        if( isEqualTagName(nodeView, "Lettura" ))
        {
            currentReadingLettura.FieldOrder = Ints.tryParse(labelTxt);
        }
        else if( isEqualTagName(nodeView,"Printer"))
        {
            currentReadingPrinter.FieldOrder = Ints.tryParse(labelTxt);
        }
        else if ( isEqualTagName(nodeView,"Censimento") )
        {
            currentReadingCensimento.FieldOrder = Ints.tryParse(labelTxt);
        }
        else if ( isEqualTagName(nodeView,"Censimento_V") )
        {
            currentReadingCensimentoV.FieldOrder = Ints.tryParse(labelTxt);
        }
        else if( isEqualTagName(nodeView, "Segnalazione"))
        {
            currentReadingSegnalazione.FieldOrder = Ints.tryParse(labelTxt);
        }
        else if( isEqualTagName(nodeView, "Photo" ))
        {
            currentReadingPhoto.FieldOrder = Ints.tryParse(labelTxt);
        }
        else if( isEqualTagName(nodeView, "Attivita"))
        {
            currentReadingActivity.FieldOrder = Ints.tryParse(labelTxt);
        }
        else if( isEqualTagName(nodeView, "Magazzino"))
        {
            currentReadingMagazzino.FieldOrder = Ints.tryParse(labelTxt);
        }

    }
    /**
     * The text of CloseJob is not read: its presence alone sets FieldClose to 0 on the view
     * nodeView names. Magazzino has no branch here.
     */
    private void setCloseJob(String nodeView) {
        if( nodeView == null ) return;

        if( isEqualTagName(nodeView, "Lettura" ))
        {
            currentReadingLettura.FieldClose = 0;
        }
        else if( isEqualTagName(nodeView,"Printer"))
        {
            currentReadingPrinter.FieldClose = 0;
        }
        else if ( isEqualTagName(nodeView,"Censimento") )
        {
            currentReadingCensimento.FieldClose = 0;
        }
        else if ( isEqualTagName(nodeView,"Censimento_V") )
        {
            currentReadingCensimentoV.FieldClose = 0;
        }
        else if( isEqualTagName(nodeView, "Segnalazione"))
        {
            currentReadingSegnalazione.FieldClose = 0;
        }
        else if( isEqualTagName(nodeView, "Photo" ))
        {
            currentReadingPhoto.FieldClose = 0;
        }
        else if( isEqualTagName(nodeView, "Attivita"))
        {
            currentReadingActivity.FieldClose = 0;
        }
    }


    // magazzino articolo default
    private void setArticolo( String nodeView )
    {
        // Acts only when nodeView is Magazzino, and keeps the text as it is.
        if( isEqualTagName(nodeView, "Magazzino"))
            currentReadingMagazzino.articolo = labelTxt;
    }


    //endregion



    //endregion
}
