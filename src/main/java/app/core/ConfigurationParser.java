package app.core;

import android.graphics.Color;
import android.util.Log;

import config.ActivityConfig;
import config.ActivityConfig2;
import config.ActivityConfig3;
import config.AvvisoConfig;
import config.CensimentoConfig;
import config.CensimentoVConfig;
import config.ConfigFieldSet;
import config.LetturaConfig;
import config.NoteConfig;
import config.PhotoConfig;
import config.ReadingConfig;
import config.ReadingPrintConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import util.NumberParser;

/**
 * Pull-parses configuration XML into a ConfigFieldSet. A section start tag creates a fresh config
 * and sets currentTag. Child values are applied at their end tags from the last text read, and
 * each section is added to views at its own end tag.
 */
public class ConfigurationParser
{

	/**
	 * Holds the latest TEXT event and is never cleared, so an empty element such as <Label/> takes
	 * the text read before it.
	 */
	private String text;
	private ConfigFieldSet views;
	/**
	 * Not reset when a section closes, so children read after a closing tag still go to the last
	 * opened section.
	 */
	private String currentTag;

	// Data holders for different sections

	private LetturaConfig lettura;
	private CensimentoConfig censimento;
	private CensimentoVConfig censimentoV;
	private ReadingPrintConfig printer;
	private PhotoConfig photo;
	private ReadingConfig segnalazione;
	private ActivityConfig attivita;
	private NoteConfig tagCheck;
	private ActivityConfig2 magazzino;
	private ActivityConfig3 magazzinoConsumabili;
	private AvvisoConfig avviso;

	public ConfigurationParser()
	{
		this.initialize();
	}

	private void initialize()
	{
	}

	private XmlPullParserFactory createXmlFactory()
			throws XmlPullParserException
	{
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces on, getName() returns the local name, so a prefixed tag still matches.
		factory.setNamespaceAware(true);
		return factory;
	}

	private Boolean matchesTag(final String actual, final String expected)
	{
		// Case-insensitive. actual must not be null, so callers passing currentTag need a section
		// opened first.
		return actual.equalsIgnoreCase(expected);
	}

	private XmlPullParser createPullParser(
			final XmlPullParserFactory factory,
			final String xml
	) throws XmlPullParserException
	{
		final XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}

	private void applyArticolo(final String tag)
	{
		if ( matchesTag(tag, "Magazzino") )
			this.magazzino.articolo = this.text;
	}

	private void applyCounterPhotoRequired(final String tag)
	{
		if ( tag != null )
			try
			{
				// Writes to avviso whenever any section is open. A parse failure or a missing
				// avviso is printed and leaves the value unchanged.
				this.avviso.counterPhotoRequired = Integer.parseInt(this.text);
			}
			catch ( final Exception e )
			{
				e.printStackTrace();
			}
	}

	private void applyChoiceA(final String tag)
	{
		if ( matchesTag(tag, "Attivita") )
			this.attivita.choiceA = this.text;
	}

	private void applyChoiceB(final String tag)
	{
		if ( matchesTag(tag, "Attivita") )
			this.attivita.choiceB = this.text;
	}

	private void applyQrCode(final String tag)
	{
		if ( matchesTag(tag, "Attivita") )
			this.attivita.qrCode = Boolean.parseBoolean(this.text);
	}

	private void applyTextType(final String tag)
	{
		if ( matchesTag(tag, "Attivita") )
			this.attivita.textType = this.text;
	}

	private void applyActType(final String tag)
	{
		if ( matchesTag(tag, "Attivita") )
			this.attivita.actType = this.text;
	}

	private void applyCustomOverlay()
	{
		this.photo.customOverlay = this.text;
	}

	private void applyDeviceInfoOverlay()
	{
		this.photo.addDeviceInfoOverlay = Boolean.parseBoolean(this.text);
	}

	private void applyGpsInfoOverlay()
	{
		this.photo.addGpsInfoOverlay = Boolean.parseBoolean(this.text);
	}

	private void applyNewRegNumberOverlay()
	{
		this.photo.addNewRegNumberOverlay = Boolean.parseBoolean(this.text);
	}

	private void applyPdrInfoOverlay()
	{
		this.photo.addPdrInfoOverlay = Boolean.parseBoolean(this.text);
	}

	private void applyReadingOverlay()
	{
		this.photo.addReadingOverlay = Boolean.parseBoolean(this.text);
	}

	private void applyRegNumberOverlay()
	{
		this.photo.addRegNumberOverlay = Boolean.parseBoolean(this.text);
	}

	private void applyRilevazioneOverlay()
	{
		this.photo.rilevazioneOverlay = this.text;
	}

	private void applyTimestampOverlay()
	{
		this.photo.addTimestampOverlay = Boolean.parseBoolean(this.text);
	}

	private void applyOverlayBgColor()
	{
		try
		{
			// Accepts #RRGGBB, #AARRGGBB or a color name. Anything else is printed and the
			// previous color kept.
			this.photo.overlayBgColor = Color.parseColor(this.text);
		}
		catch ( final IllegalArgumentException iae )
		{
			iae.printStackTrace();
		}
	}

	private void applyOverlayFgColor()
	{
		try
		{
			this.photo.overlayFgColor = Color.parseColor(this.text);
		}
		catch ( final IllegalArgumentException iae )
		{
			iae.printStackTrace();
		}
	}

	private void applyLastReading(final String tag)
	{
		if ( matchesTag(tag, "Lettura") )
			try
			{
				this.lettura.lastReading = Boolean.parseBoolean(this.text);
			}
			catch ( final Exception e )
			{
				this.lettura.lastReading = false;
				e.printStackTrace();
			}
	}

	private void applyLabel(final String tag)
	{
		// A null or unlisted section ignores the text.
		if ( tag != null )
			if ( matchesTag(tag, "Lettura") )
				this.lettura.label = this.text;
			else if ( matchesTag(tag, "Printer") )
				this.printer.label = this.text;
			else if ( matchesTag(tag, "Censimento") )
				this.censimento.label = this.text;
			else if ( matchesTag(tag, "Censimento_V") )
				this.censimentoV.label = this.text;
			else if ( matchesTag(tag, "Segnalazione") )
				this.segnalazione.label = this.text;
			else if ( matchesTag(tag, "Photo") )
				this.photo.label = this.text;
			else if ( matchesTag(tag, "Attivita") )
				this.attivita.label = this.text;
			else if ( matchesTag(tag, "Magazzino") )
				this.magazzino.label = this.text;
			else if ( matchesTag(tag, "MagazzinoConsumabili") )
				this.magazzinoConsumabili.label = this.text;
	}

	private void applyOrderNumber(final String tag)
	{
		// MagazzinoConsumabili, TagCheck and Avviso are not listed, so their order number text is
		// ignored.
		if ( tag != null )
			if ( matchesTag(tag, "Lettura") )
				this.lettura.orderNumber = NumberParser.parse(this.text);
			else if ( matchesTag(tag, "Printer") )
				this.printer.orderNumber = NumberParser.parse(this.text);
			else if ( matchesTag(tag, "Censimento") )
				this.censimento.orderNumber = NumberParser.parse(this.text);
			else if ( matchesTag(tag, "Censimento_V") )
				this.censimentoV.orderNumber = NumberParser.parse(this.text);
			else if ( matchesTag(tag, "Segnalazione") )
				this.segnalazione.orderNumber = NumberParser.parse(this.text);
			else if ( matchesTag(tag, "Photo") )
				this.photo.orderNumber = NumberParser.parse(this.text);
			else if ( matchesTag(tag, "Attivita") )
				this.attivita.orderNumber = NumberParser.parse(this.text);
			else if ( matchesTag(tag, "Magazzino") )
				this.magazzino.orderNumber = NumberParser.parse(this.text);
	}

	public void applyPrintContent()
	{
		this.printer.printContent = this.text;
	}

	private void applyIsIndented()
	{
		Log.d("LOG_XML", "is indented ? " + this.text);
		// Logs the raw text before it is parsed.
		this.censimento.indented = Boolean.parseBoolean(this.text);
	}

	private void applyFieldName(final String tag)
	{
		if ( matchesTag(tag, "Censimento") )
			this.censimento.fieldName = this.text;
		else if ( matchesTag(tag, "Segnalazione") )
			this.segnalazione.fieldName = this.text;
		else if ( matchesTag(tag, "Attivita") )
			this.attivita.fieldName = this.text;
		else if ( matchesTag(tag, "Magazzino") )
			this.magazzino.fieldName = this.text;
	}

	private void applyIsRequired(final String currentTag)
	{
		if ( currentTag != null )
		{
			if ( matchesTag(currentTag, "Printer") )
				this.printer.required = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Censimento") )
				this.censimento.required = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Attivita") )
				this.attivita.required = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Photo") )
				this.photo.required = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Segnalazione") )
				this.segnalazione.required = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Avviso") )
				this.avviso.required = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Magazzino") )
				this.magazzino.required = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "TagCheck") )
				this.tagCheck.required = Boolean.parseBoolean(this.text);
		}
	}

	private void applyPhotoIndex()
	{
		// A parse failure propagates as NumberFormatException out of parse. Requires a Photo
		// section to have been opened.
		this.photo.photoIndex = Integer.parseInt(this.text);
	}

	private void applyImageResolution()
	{
		this.photo.imageResolution = Integer.parseInt(this.text);
	}

	private void applyCloseJob(final String tag)
	{
		// The element's text is ignored; any CloseJob element sets 0.
		if ( tag != null )
			if ( matchesTag(tag, "Lettura") )
				this.lettura.closeJob = 0;
			else if ( matchesTag(tag, "Printer") )
				this.printer.closeJob = 0;
			else if ( matchesTag(tag, "Censimento") )
				this.censimento.closeJob = 0;
			else if ( matchesTag(tag, "Censimento_V") )
				this.censimentoV.closeJob = 0;
			else if ( matchesTag(tag, "Segnalazione") )
				this.segnalazione.closeJob = 0;
			else if ( matchesTag(tag, "Photo") )
				this.photo.closeJob = 0;
			else if ( matchesTag(tag, "Attivita") )
				this.attivita.closeJob = 0;
	}

	public ConfigFieldSet parse(String xml)
			throws IOException, XmlPullParserException
	{
		// magazzino and magazzinoConsumabili are not in this list and keep values from a previous
		// parse until their start tags replace them.
		this.lettura = null;
		this.censimento = null;
		this.censimentoV = null;
		this.printer = null;
		this.photo = null;
		this.segnalazione = null;
		this.attivita = null;
		this.tagCheck = null;
		this.avviso = null;
		this.currentTag = null;

		// Newlines are removed without a space, so text split across lines joins directly.
		xml = xml.replaceAll("\n", "");
		// Unescapes an escaped payload so "&lt;Views&gt;" parses as <Views>. Other entities are
		// left to the parser.
		xml = xml.replaceAll("&lt;", "<");
		xml = xml.replaceAll("&gt;", ">");

		Log.d("LOG_XML", "CONFIGRATION XML FILE  " + xml);

		final XmlPullParserFactory factory = this.createXmlFactory();
		XmlPullParser parser = this.createPullParser(factory, xml);

		int event;
		event = parser.getEventType();

		while ( event != XmlPullParser.END_DOCUMENT )
		{
			final String tagName = parser.getName();
			switch ( event )
			{
				case XmlPullParser.START_TAG:
					// views exists only after a Views start tag. Sections must lie inside it, or
					// their end tags have no list to add to.
					if ( matchesTag(tagName, "Views") )
						this.views = new ConfigFieldSet();
					else if ( matchesTag(tagName, "Lettura") )
					{
						this.lettura = new LetturaConfig();
						this.currentTag = "Lettura";
					}
					else if ( matchesTag(tagName, "Censimento") )
					{
						this.censimento = new CensimentoConfig();
						this.currentTag = "Censimento";
					}
					else if ( matchesTag(tagName, "Printer") )
					{
						this.printer = new ReadingPrintConfig();
						this.currentTag = "Printer";
					}
					else if ( matchesTag(tagName, "Photo") )
					{
						this.photo = new PhotoConfig();
						this.currentTag = "Photo";
					}
					else if ( matchesTag(tagName, "Segnalazione") )
					{
						this.segnalazione = new ReadingConfig();
						this.currentTag = "Segnalazione";
					}
					else if ( matchesTag(tagName, "Censimento_V") )
					{
						this.censimentoV = new CensimentoVConfig();
						this.currentTag = "Censimento_V";
					}
					else if ( matchesTag(tagName, "Attivita") )
					{
						this.attivita = new ActivityConfig();
						this.currentTag = "Attivita";
					}
					else if ( matchesTag(tagName, "TagCheck") )
					{
						this.tagCheck = new NoteConfig();
						this.currentTag = "TagCheck";
					}
					else if ( matchesTag(tagName, "Magazzino") )
					{
						this.magazzino = new ActivityConfig2();
						this.currentTag = "Magazzino";
					}
					else if ( matchesTag(tagName, "MagazzinoConsumabili") )
					{
						this.magazzinoConsumabili = new ActivityConfig3();
						this.currentTag = "MagazzinoConsumabili";
					}
					else if ( matchesTag(tagName, "RegularExpressions") )
						this.attivita.regularExpressions = new ArrayList<>();
					else if ( matchesTag(tagName, "RegularExpression") )
						this.attivita.regularExpressions.add(new ActivityConfig.RegularExpression());
					else if ( matchesTag(tagName, "Avviso") )
					{
						this.avviso = new AvvisoConfig();
						this.currentTag = "Avviso";
					}
					break;
				case XmlPullParser.TEXT:
					this.text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					// A repeated section adds a second object, since each start tag creates a new
					// one.
					if ( matchesTag(tagName, "Lettura") )
						this.views.items.add(this.lettura);
					else if ( matchesTag(tagName, "Censimento") )
						this.views.items.add(this.censimento);
					else if ( matchesTag(tagName, "Censimento_V") )
						this.views.items.add(this.censimentoV);
					else if ( tagName.equalsIgnoreCase("Printer") )
						this.views.items.add(this.printer);
					else if ( matchesTag(tagName, "Photo") )
						this.views.items.add(this.photo);
					else if ( matchesTag(tagName, "Segnalazione") )
						this.views.items.add(this.segnalazione);
					else if ( matchesTag(tagName, "Attivita") )
						this.views.items.add(this.attivita);
					else if ( matchesTag(tagName, "Magazzino") )
						this.views.items.add(this.magazzino);
					else if ( matchesTag(tagName, "MagazzinoConsumabili") )
						this.views.items.add(this.magazzinoConsumabili);
					else if ( matchesTag(tagName, "TagCheck") )
						this.views.items.add(this.tagCheck);
					else if ( matchesTag(tagName, "Avviso") )
						this.views.items.add(this.avviso);
					else if ( matchesTag(tagName, "Label") )
						this.applyLabel(this.currentTag);
					else if ( matchesTag(tagName, "FieldName") )
						this.applyFieldName(this.currentTag);
					else if ( matchesTag(tagName, "IsRequired") )
						this.applyIsRequired(this.currentTag);
					else if ( matchesTag(tagName, "IsFotoAvviso") )
						this.photo.fotoAvviso = Boolean.parseBoolean(this.text);
					else if ( matchesTag(tagName, "IsFVSelect") )
						this.segnalazione.fvSelect = Boolean.parseBoolean(this.text);
					else if ( matchesTag(tagName, "IsNoFVSelect") )
						this.segnalazione.noFvSelect = Boolean.parseBoolean(this.text);
					else if ( matchesTag(tagName, "CounterPhotoRequired") )
						this.applyCounterPhotoRequired(this.currentTag);
					else if ( matchesTag(tagName, "PrintContent") )
						this.applyPrintContent();
					else if ( matchesTag(tagName, "IsIndented") )
						this.applyIsIndented();
					else if ( matchesTag(tagName, "PhotoIndex") )
						this.applyPhotoIndex();
					else if ( matchesTag(tagName, "ImageResolution") )
						this.applyImageResolution();
					else if ( matchesTag(tagName, "AddTimestampOverlay") )
						this.applyTimestampOverlay();
					else if ( matchesTag(tagName, "AddDeviceInfoOverlay") )
						this.applyDeviceInfoOverlay();
					else if ( matchesTag(tagName, "AddPdrInfoOverlay") )
						this.applyPdrInfoOverlay();
					else if ( matchesTag(tagName, "AddGpsInfoOverlay") )
						this.applyGpsInfoOverlay();
					else if ( matchesTag(tagName, "AddReadingOverlay") )
						this.applyReadingOverlay();
					else if ( matchesTag(tagName, "AddRilevazioneOverlay") )
						this.applyRilevazioneOverlay();
					else if ( matchesTag(tagName, "AddCustomOverlay") )
						this.applyCustomOverlay();
					else if ( matchesTag(tagName, "OverlayBgColor") )
						this.applyOverlayBgColor();
					else if ( matchesTag(tagName, "OverlayFgColor") )
						this.applyOverlayFgColor();
					else if ( matchesTag(tagName, "AddRegNumberOverlay") )
						this.applyRegNumberOverlay();
					else if ( matchesTag(tagName, "AddNewRegNumberOverlay") )
						this.applyNewRegNumberOverlay();
					else if ( matchesTag(tagName, "OrderNumber") )
						this.applyOrderNumber(this.currentTag);
					else if ( matchesTag(tagName, "CloseJob") )
						this.applyCloseJob(this.currentTag);
					else if ( matchesTag(tagName, "ChoiceA") )
						this.applyChoiceA(this.currentTag);
					else if ( matchesTag(tagName, "ChoiceB") )
						this.applyChoiceB(this.currentTag);
					else if ( matchesTag(tagName, "ActType") )
						this.applyActType(this.currentTag);
					else if ( matchesTag(tagName, "LastReading") )
						this.applyLastReading(this.currentTag);
					else if ( matchesTag(tagName, "TextType") )
						this.applyTextType(this.currentTag);
					else if ( matchesTag(tagName, "QrCode") )
						this.applyQrCode(this.currentTag);
					else if ( matchesTag(tagName, "RegularExpressionCode") )
					{
						// Writes to the most recently opened RegularExpression. With none, get(-1)
						// throws.
						final List<ActivityConfig.RegularExpression> expressions = this.attivita.regularExpressions;
						final int last = expressions.size() - 1;
						expressions.get(last).code = this.text;
					}
					else if ( matchesTag(tagName, "RegularExpressionFieldName") )
					{
						final List<ActivityConfig.RegularExpression> expressions = this.attivita.regularExpressions;
						final int last = expressions.size() - 1;
						expressions.get(last).fieldName = this.text;
					}
					else if ( matchesTag(tagName, "DefaultValueField") )
						this.attivita.defaultValueField = this.text;
					else if ( matchesTag(tagName, "Articolo") )
						this.applyArticolo(this.currentTag);
					break;
				default:
					break;
			}
			event = parser.next();
		}

		// Null when the document has no Views element.
		return this.views;
	}
}
