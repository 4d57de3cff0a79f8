/*
 * Builds a ReadingConfig from a configuration XML string in one pass of parse. All parsing state
 * lives in instance fields: the last text read, the most recently opened section, one holder per
 * section type and the ReadingConfig under construction. A single instance must therefore not run
 * two parses at once, and each parse begins by clearing part of that state. Start tags only create
 * holders. Values land at end tags through the apply methods, which pick the target holder from
 * currentTag. Most malformed values are logged or ignored, but some parse failures and missing
 * sections end the whole parse with an exception.
 */
package app.core;

import android.graphics.Color;
import android.util.Log;

import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzino;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzinoConsumabili;
import it.fenletec.gea5.config.reading.ReadingConfigViewAvviso;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimentoV;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.config.reading.ReadingConfigViewCheckTag;
import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.google.common.primitives.Ints;

/**
 * Pull-parses configuration XML into a ReadingConfig. A section start tag creates a fresh config
 * and sets currentTag. Child values are applied at their end tags from the last text read, and
 * each section is added to views at its own end tag.
 */
public class ConfigurationParser
{

	/**
	 * Text of the most recent TEXT event, including whitespace between tags. It is not cleared at
	 * end tags, so an element with no text, such as <Label/>, applies whatever was read last.
	 */
	private String text;
	/**
	 * Set only when a Views start tag is seen, and never reset by parse. A document without Views
	 * therefore returns the object from an earlier call on this instance, or null on the first
	 * call, and its section end tags add to that older object.
	 */
	private ReadingConfig views;
	/**
	 * Name of the section whose start tag was read last, always one of the literals set in parse.
	 * It is not cleared at the section's end tag, so child elements placed after a section closes
	 * still go to that section's holder.
	 */
	private String currentTag;

	// Data holders for different sections

	private ReadingConfigViewLettura lettura;
	/**
	 * Each holder is replaced at every start tag of its section, so a section that appears twice
	 * adds two separate objects to views, each with its own values.
	 */
	private ReadingConfigViewCensimento censimento;
	private ReadingConfigViewCensimentoV censimentoV;
	private ReadingConfigViewPrinter printer;
	private ReadingConfigViewPhoto photo;
	private ReadingConfigViewSegnalazioni segnalazione;
	private ReadingConfigViewAct attivita;
	private ReadingConfigViewCheckTag tagCheck;
	private ReadingConfigViewMagazzino magazzino;
	private ReadingConfigViewMagazzinoConsumabili magazzinoConsumabili;
	private ReadingConfigViewAvviso avviso;

	public ConfigurationParser()
	{
		this.initialize();
	}

	private void initialize()
	{
	}

	/**
	 * Namespace awareness makes getName return the local name, so a prefixed tag with a declared
	 * namespace still matches names like Label.
	 */
	private XmlPullParserFactory createXmlFactory()
			throws XmlPullParserException
	{
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}

	/**
	 * Compares names ignoring case, so LABEL and label both match Label. A null actual throws
	 * NullPointerException, so callers that pass currentTag without a null check fail when no
	 * section has opened.
	 */
	private Boolean matchesTag(final String actual, final String expected)
	{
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

	/**
	 * Sets the article only inside a Magazzino section and drops it under any other section.
	 * Throws NullPointerException when no section has opened yet.
	 */
	private void applyArticolo(final String tag)
	{
		if ( matchesTag(tag, "Magazzino") )
			this.magazzino.articolo = this.text;
	}

	/**
	 * Checks only that some section is open, not which one, so the count goes to the Avviso holder
	 * from any section. Text that is not a plain decimal integer, such as " 3" or "3.0", is caught
	 * and printed and leaves the previous count. The same happens with the NullPointerException
	 * raised when no Avviso started in this parse.
	 */
	private void applyCounterPhotoRequired(final String tag)
	{
		if ( tag != null )
			try
			{
				this.avviso.CounterPhotoRequired = Integer.parseInt(this.text);
			}
			catch ( final Exception e )
			{
				e.printStackTrace();
			}
	}

	/**
	 * Each Attivita-only setter here ignores the value when another section is current, and throws
	 * NullPointerException when no section has opened.
	 */
	private void applyChoiceA(final String tag)
	{
		if ( matchesTag(tag, "Attivita") )
			this.attivita.FieldChoiceA = this.text;
	}

	private void applyChoiceB(final String tag)
	{
		if ( matchesTag(tag, "Attivita") )
			this.attivita.FieldChoiceB = this.text;
	}

	/**
	 * parseBoolean yields true only for "true" in any letter case; "1", "yes" or null all give
	 * false.
	 */
	private void applyQrCode(final String tag)
	{
		if ( matchesTag(tag, "Attivita") )
			this.attivita.QrCode = Boolean.parseBoolean(this.text);
	}

	private void applyTextType(final String tag)
	{
		if ( matchesTag(tag, "Attivita") )
			this.attivita.TextType = this.text;
	}

	private void applyActType(final String tag)
	{
		if ( matchesTag(tag, "Attivita") )
			this.attivita.TypeAct = this.text;
	}

	/**
	 * The photo setters do not look at currentTag, so their elements may sit under any section.
	 * They do need a Photo section opened in this parse, because parse nulls the holder at start
	 * and they would otherwise throw NullPointerException.
	 */
	private void applyCustomOverlay()
	{
		this.photo.addCustomOverlay = this.text;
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
		this.photo.addNewRegNumberInfoOverlay = Boolean.parseBoolean(this.text);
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
		this.photo.addRegNumberInfoOverlay = Boolean.parseBoolean(this.text);
	}

	/**
	 * Stored as raw text, unlike the boolean overlay flags around it.
	 */
	private void applyRilevazioneOverlay()
	{
		this.photo.addRilevazioneOverlay = this.text;
	}

	private void applyTimestampOverlay()
	{
		this.photo.addTimestampOverlay = Boolean.parseBoolean(this.text);
	}

	/**
	 * Color.parseColor accepts #RRGGBB, #AARRGGBB and some color names, so "#80000000" gives
	 * half-transparent black. Unknown text is printed and keeps the previous color.
	 */
	private void applyOverlayBgColor()
	{
		try
		{
			this.photo.backgroundOverlayColor = Color.parseColor(this.text);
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
			this.photo.foregroundOverlayColor = Color.parseColor(this.text);
		}
		catch ( final IllegalArgumentException iae )
		{
			iae.printStackTrace();
		}
	}

	/**
	 * Applies only inside Lettura, with the same rule that only "true" in any case gives true.
	 */
	private void applyLastReading(final String tag)
	{
		if ( matchesTag(tag, "Lettura") )
			try
			{
				this.lettura.LastReading = Boolean.parseBoolean(this.text);
			}
			catch ( final Exception e )
			{
				this.lettura.LastReading = false;
				e.printStackTrace();
			}
	}

	/**
	 * Routes the label to the current section's holder. Avviso and TagCheck have no branch, so a
	 * label under them is dropped, as is any label read before the first section.
	 */
	private void applyLabel(final String tag)
	{
		if ( tag != null )
			if ( matchesTag(tag, "Lettura") )
				this.lettura.Label = this.text;
			else if ( matchesTag(tag, "Printer") )
				this.printer.Label = this.text;
			else if ( matchesTag(tag, "Censimento") )
				this.censimento.Label = this.text;
			else if ( matchesTag(tag, "Censimento_V") )
				this.censimentoV.Label = this.text;
			else if ( matchesTag(tag, "Segnalazione") )
				this.segnalazione.Label = this.text;
			else if ( matchesTag(tag, "Photo") )
				this.photo.Label = this.text;
			else if ( matchesTag(tag, "Attivita") )
				this.attivita.Label = this.text;
			else if ( matchesTag(tag, "Magazzino") )
				this.magazzino.Label = this.text;
			else if ( matchesTag(tag, "MagazzinoConsumabili") )
				this.magazzinoConsumabili.Label = this.text;
	}

	/**
	 * Ints.tryParse returns null instead of throwing for text that is not a base-10 integer, so
	 * "12" gives 12 while "12 " or "x" gives null. MagazzinoConsumabili, Avviso and TagCheck are
	 * not routed.
	 */
	private void applyOrderNumber(final String tag)
	{
		if ( tag != null )
			if ( matchesTag(tag, "Lettura") )
				this.lettura.FieldOrder = Ints.tryParse(this.text);
			else if ( matchesTag(tag, "Printer") )
				this.printer.FieldOrder = Ints.tryParse(this.text);
			else if ( matchesTag(tag, "Censimento") )
				this.censimento.FieldOrder = Ints.tryParse(this.text);
			else if ( matchesTag(tag, "Censimento_V") )
				this.censimentoV.FieldOrder = Ints.tryParse(this.text);
			else if ( matchesTag(tag, "Segnalazione") )
				this.segnalazione.FieldOrder = Ints.tryParse(this.text);
			else if ( matchesTag(tag, "Photo") )
				this.photo.FieldOrder = Ints.tryParse(this.text);
			else if ( matchesTag(tag, "Attivita") )
				this.attivita.FieldOrder = Ints.tryParse(this.text);
			else if ( matchesTag(tag, "Magazzino") )
				this.magazzino.FieldOrder = Ints.tryParse(this.text);
	}

	/**
	 * Writes to the Printer holder whatever section is current, so a Printer section must have
	 * opened in this parse.
	 */
	public void applyPrintContent()
	{
		this.printer.PrintContent = this.text;
	}

	/**
	 * Logs the raw text before setting the flag. There is no section check, so a Censimento holder
	 * from this parse is required.
	 */
	private void applyIsIndented()
	{
		Log.d("LOG_XML", "is indented ? " + this.text);
		this.censimento.IsIndented = Boolean.parseBoolean(this.text);
	}

	/**
	 * Unlike applyLabel, this has no null test, so a FieldName before any section start tag throws
	 * NullPointerException. Sections not listed here drop the value.
	 */
	private void applyFieldName(final String tag)
	{
		if ( matchesTag(tag, "Censimento") )
			this.censimento.FieldName = this.text;
		else if ( matchesTag(tag, "Segnalazione") )
			this.segnalazione.FieldName = this.text;
		else if ( matchesTag(tag, "Attivita") )
			this.attivita.FieldName = this.text;
		else if ( matchesTag(tag, "Magazzino") )
			this.magazzino.FieldName = this.text;
	}

	/**
	 * Photo stores into its lowercase isRequired field while the others use IsRequired. Lettura,
	 * Censimento_V and MagazzinoConsumabili have no branch and drop the value.
	 */
	private void applyIsRequired(final String currentTag)
	{
		if ( currentTag != null )
		{
			if ( matchesTag(currentTag, "Printer") )
				this.printer.IsRequired = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Censimento") )
				this.censimento.IsRequired = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Attivita") )
				this.attivita.IsRequired = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Photo") )
				this.photo.isRequired = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Segnalazione") )
				this.segnalazione.IsRequired = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Avviso") )
				this.avviso.IsRequired = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "Magazzino") )
				this.magazzino.IsRequired = Boolean.parseBoolean(this.text);
			else if ( matchesTag(currentTag, "TagCheck") )
				this.tagCheck.IsRequired = Boolean.parseBoolean(this.text);
		}
	}

	/**
	 * Integer.parseInt is not caught here, so non-numeric text raises NumberFormatException out of
	 * parse and no config is returned. ImageResolution below behaves the same way.
	 */
	private void applyPhotoIndex()
	{
		this.photo.PhotoIndex = Integer.parseInt(this.text);
	}

	private void applyImageResolution()
	{
		this.photo.ImageResolution = Integer.parseInt(this.text);
	}

	/**
	 * The element's text is never read. Any CloseJob end tag, even <CloseJob>5</CloseJob>, sets
	 * FieldClose of the current section to 0, and sections not listed are ignored.
	 */
	private void applyCloseJob(final String tag)
	{
		if ( tag != null )
			if ( matchesTag(tag, "Lettura") )
				this.lettura.FieldClose = 0;
			else if ( matchesTag(tag, "Printer") )
				this.printer.FieldClose = 0;
			else if ( matchesTag(tag, "Censimento") )
				this.censimento.FieldClose = 0;
			else if ( matchesTag(tag, "Censimento_V") )
				this.censimentoV.FieldClose = 0;
			else if ( matchesTag(tag, "Segnalazione") )
				this.segnalazione.FieldClose = 0;
			else if ( matchesTag(tag, "Photo") )
				this.photo.FieldClose = 0;
			else if ( matchesTag(tag, "Attivita") )
				this.attivita.FieldClose = 0;
	}

	/**
	 * Runs the whole pull loop for one document and returns views. It throws
	 * XmlPullParserException on malformed XML and IOException from the reader, and runtime
	 * exceptions from the apply steps also propagate.
	 */
	public ReadingConfig parse(String xml)
			throws IOException, XmlPullParserException
	{
		// Clears these holders and the current section left from an earlier call so stale objects
		// are not filled again. views and text keep their previous values.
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

		// Strips every line feed, including ones inside element text, so a value split across
		// lines is joined. Carriage returns and indentation spaces stay.
		xml = xml.replaceAll("\n", "");
		// Unescapes an escaped payload so "&lt;Views&gt;" parses as <Views>. Other entities are
		// left to the parser.
		xml = xml.replaceAll("&lt;", "<");
		xml = xml.replaceAll("&gt;", ">");

		Log.d("LOG_XML", "CONFIGRATION XML FILE  " + xml);

		final XmlPullParserFactory factory = this.createXmlFactory();
		XmlPullParser parser = this.createPullParser(factory, xml);

		// The loop starts at START_DOCUMENT and steps with next(), which reports start tags, end
		// tags, text and the document bounds.
		int event;
		event = parser.getEventType();

		while ( event != XmlPullParser.END_DOCUMENT )
		{
			// getName is null for text events, but the name is only compared for start and end
			// tags, where it is set.
			final String tagName = parser.getName();
			switch ( event )
			{
				case XmlPullParser.START_TAG:
					// A Views start tag begins a new result object and discards any built earlier.
					// Sections then attach to it at their end tags, so Views must open before the
					// first section closes, or views may still be null.
					if ( matchesTag(tagName, "Views") )
						this.views = new ReadingConfig();
					else if ( matchesTag(tagName, "Lettura") )
					{
						this.lettura = new ReadingConfigViewLettura();
						this.currentTag = "Lettura";
					}
					else if ( matchesTag(tagName, "Censimento") )
					{
						this.censimento = new ReadingConfigViewCensimento();
						this.currentTag = "Censimento";
					}
					else if ( matchesTag(tagName, "Printer") )
					{
						this.printer = new ReadingConfigViewPrinter();
						this.currentTag = "Printer";
					}
					else if ( matchesTag(tagName, "Photo") )
					{
						this.photo = new ReadingConfigViewPhoto();
						this.currentTag = "Photo";
					}
					else if ( matchesTag(tagName, "Segnalazione") )
					{
						this.segnalazione = new ReadingConfigViewSegnalazioni();
						this.currentTag = "Segnalazione";
					}
					else if ( matchesTag(tagName, "Censimento_V") )
					{
						this.censimentoV = new ReadingConfigViewCensimentoV();
						this.currentTag = "Censimento_V";
					}
					else if ( matchesTag(tagName, "Attivita") )
					{
						this.attivita = new ReadingConfigViewAct();
						this.currentTag = "Attivita";
					}
					else if ( matchesTag(tagName, "TagCheck") )
					{
						this.tagCheck = new ReadingConfigViewCheckTag();
						this.currentTag = "TagCheck";
					}
					else if ( matchesTag(tagName, "Magazzino") )
					{
						this.magazzino = new ReadingConfigViewMagazzino();
						this.currentTag = "Magazzino";
					}
					else if ( matchesTag(tagName, "MagazzinoConsumabili") )
					{
						this.magazzinoConsumabili = new ReadingConfigViewMagazzinoConsumabili();
						this.currentTag = "MagazzinoConsumabili";
					}
					else if ( matchesTag(tagName, "RegularExpressions") )
						this.attivita.regularExpressions = new ArrayList<>();
					else if ( matchesTag(tagName, "RegularExpression") )
						this.attivita.regularExpressions.add(new ReadingConfigViewAct.RegularExpression());
					else if ( matchesTag(tagName, "Avviso") )
					{
						this.avviso = new ReadingConfigViewAvviso();
						this.currentTag = "Avviso";
					}
					break;
				// Any text event, including whitespace between tags, replaces the previous value.
				case XmlPullParser.TEXT:
					this.text = parser.getText();
					break;
				// End tags do the real work. A section end adds its holder to views. A value end
				// applies the last text to the holder chosen by currentTag, or to a fixed holder.
				// Unknown names are ignored.
				case XmlPullParser.END_TAG:
					// The names are distinct, so the order of these branches does not change the
					// result. IsFotoAvviso, IsFVSelect and IsNoFVSelect write straight to the
					// Photo and Segnalazione holders without looking at currentTag.
					if ( matchesTag(tagName, "Lettura") )
						this.views.views.add(this.lettura);
					else if ( matchesTag(tagName, "Censimento") )
						this.views.views.add(this.censimento);
					else if ( matchesTag(tagName, "Censimento_V") )
						this.views.views.add(this.censimentoV);
					else if ( tagName.equalsIgnoreCase("Printer") )
						this.views.views.add(this.printer);
					else if ( matchesTag(tagName, "Photo") )
						this.views.views.add(this.photo);
					else if ( matchesTag(tagName, "Segnalazione") )
						this.views.views.add(this.segnalazione);
					else if ( matchesTag(tagName, "Attivita") )
						this.views.views.add(this.attivita);
					else if ( matchesTag(tagName, "Magazzino") )
						this.views.views.add(this.magazzino);
					else if ( matchesTag(tagName, "MagazzinoConsumabili") )
						this.views.views.add(this.magazzinoConsumabili);
					else if ( matchesTag(tagName, "TagCheck") )
						this.views.views.add(this.tagCheck);
					else if ( matchesTag(tagName, "Avviso") )
						this.views.views.add(this.avviso);
					else if ( matchesTag(tagName, "Label") )
						this.applyLabel(this.currentTag);
					else if ( matchesTag(tagName, "FieldName") )
						this.applyFieldName(this.currentTag);
					else if ( matchesTag(tagName, "IsRequired") )
						this.applyIsRequired(this.currentTag);
					else if ( matchesTag(tagName, "IsFotoAvviso") )
						this.photo.isFotoAvviso = Boolean.parseBoolean(this.text);
					else if ( matchesTag(tagName, "IsFVSelect") )
						this.segnalazione.IsFVSelect = Boolean.parseBoolean(this.text);
					else if ( matchesTag(tagName, "IsNoFVSelect") )
						this.segnalazione.IsNoFVSelect = Boolean.parseBoolean(this.text);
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
						final List<ReadingConfigViewAct.RegularExpression> expressions = this.attivita.regularExpressions;
						// Targets the most recently opened RegularExpression; with two entries,
						// for example, last is 1. With an empty list last is -1 and get throws
						// IndexOutOfBoundsException.
						final int last = expressions.size() - 1;
						expressions.get(last).code = this.text;
					}
					else if ( matchesTag(tagName, "RegularExpressionFieldName") )
					{
						final List<ReadingConfigViewAct.RegularExpression> expressions = this.attivita.regularExpressions;
						// Same last-entry rule as for the code above.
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
			// next() throws XmlPullParserException on malformed markup, ending the parse
			// mid-document with no partial result returned.
			event = parser.next();
		}

		// Returns the field itself, so a later call on this instance that reads no Views tag keeps
		// adding to the same object.
		return this.views;
	}
}
