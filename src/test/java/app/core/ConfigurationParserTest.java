/*
 * Feeds the parser one reading-screen XML with one element of each kind. It checks that each
 * element becomes the matching view config class, in document order, with its fields filled. A
 * second test sends the same XML with its angle brackets HTML-escaped and expects the same result.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfigViewAvviso;
import it.fenletec.gea5.config.reading.ReadingConfigViewCheckTag;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.config.reading.ReadingConfigViewMagazzino;
import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationParserTest {

    /**
     * Seven sections; fields left out, such as IsNoFVSelect or the timestamp overlay, must come
     * back as false.
     */
    private static final String XML = "<Views>\n"
            + "<Lettura><Label>Lettura Contatore</Label><OrderNumber>1</OrderNumber><LastReading>true</LastReading></Lettura>\n"
            + "<Segnalazione><Label>Segnalazione</Label><FieldName>segn1</FieldName><IsRequired>true</IsRequired><IsFVSelect>true</IsFVSelect></Segnalazione>\n"
            + "<Photo><Label>Foto contatore</Label><PhotoIndex>2</PhotoIndex><IsRequired>true</IsRequired>"
            + "<AddGpsInfoOverlay>true</AddGpsInfoOverlay><OverlayBgColor>#FF0000</OverlayBgColor></Photo>\n"
            + "<Attivita><Label>Matricola</Label><FieldName>matricola_nuova</FieldName><ActType>T</ActType><TextType>single_num</TextType>"
            + "<RegularExpressions><RegularExpression><RegularExpressionCode>M([0-9]+)</RegularExpressionCode>"
            + "<RegularExpressionFieldName>matricola</RegularExpressionFieldName></RegularExpression></RegularExpressions></Attivita>\n"
            + "<TagCheck><IsRequired>true</IsRequired></TagCheck>\n"
            + "<Avviso><CounterPhotoRequired>2</CounterPhotoRequired></Avviso>\n"
            + "<Magazzino><Label>Contatore</Label><Articolo>contatore</Articolo></Magazzino>\n"
            + "</Views>";

    @Test
    public void sectionsBecomeTheConfigClassesTheReadingScreenShows() throws Exception {
        ReadingConfig config = new ConfigurationParser().parse(XML);

        // The list follows the order of the elements, which the casts below depend on.
        assertEquals(7, config.views.size());
        ReadingConfigViewLettura lettura = (ReadingConfigViewLettura) config.views.get(0);
        assertEquals("Lettura Contatore", lettura.Label);
        // OrderNumber in the XML lands in FieldOrder.
        assertEquals(1, lettura.FieldOrder);
        assertTrue(lettura.LastReading);

        ReadingConfigViewSegnalazioni segnalazione = (ReadingConfigViewSegnalazioni) config.views.get(1);
        assertEquals("segn1", segnalazione.FieldName);
        assertTrue(segnalazione.IsRequired && segnalazione.IsFVSelect && !segnalazione.IsNoFVSelect);

        ReadingConfigViewPhoto photo = (ReadingConfigViewPhoto) config.views.get(2);
        assertEquals(2, photo.PhotoIndex);
        assertTrue(photo.isRequired && photo.addGpsInfoOverlay && !photo.addTimestampOverlay);
        // The hex string #FF0000 must be parsed to the packed colour int that Color.RED holds.
        assertEquals(Color.RED, photo.backgroundOverlayColor);

        ReadingConfigViewAct attivita = (ReadingConfigViewAct) config.views.get(3);
        assertEquals("T", attivita.TypeAct);
        assertEquals("single_num", attivita.TextType);
        // The pattern is kept as written and paired with the field name given beside it.
        assertEquals("M([0-9]+)", attivita.regularExpressions.get(0).code);
        assertEquals("matricola", attivita.regularExpressions.get(0).fieldName);

        // TagCheck, Avviso and Magazzino are each checked by one field.
        assertTrue(((ReadingConfigViewCheckTag) config.views.get(4)).IsRequired);
        assertEquals(2, ((ReadingConfigViewAvviso) config.views.get(5)).CounterPhotoRequired);
        assertEquals("contatore", ((ReadingConfigViewMagazzino) config.views.get(6)).articolo);
    }

    @Test
    public void htmlEscapedPayloadParsesAsMarkup() throws Exception {
        // Only < and > are escaped here; the parser must turn the entities back into markup before
        // parsing.
        ReadingConfig config = new ConfigurationParser().parse(XML.replace("<", "&lt;").replace(">", "&gt;"));

        assertEquals(7, config.views.size());
        // Label is read through the base view type, and the last section's label shows the
        // document was parsed to its end.
        assertEquals("Contatore", config.views.get(6).Label);
    }
}
