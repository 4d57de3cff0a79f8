/*
 * Holds the filter, sort and paging settings for the reading list, together with free-text search
 * parameters and an optional terminal load. Because it is Serializable, it can travel in Intent
 * extras or a Bundle. That works only if searchParams and caricoTerminale are also serializable
 * when set.
 */
package it.fenletec.gea5.common.reading;

import it.fenletec.gea5.db.entities.CaricoTerminale;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ReadingFilters implements Serializable {

    public static final String END_DATE_WITHOUT_EXPIRATION = "endDateWithoutExpiration";


    public boolean mostraNonTrattati;
    public boolean showFirstReadingDone;
    public boolean showOutOfPLan;
    public boolean showAppointments;
    public boolean civiciPari;
    public boolean civiciDispari;
    public String comune;
    public String ente;
    public String zona;
    public String localita;
    public String indirizzo;
    public String civico;
    public boolean includiAccessibili;
    public boolean oldestReading;
    public int enteId;
    public int progressivo;
    public int sequenza;
    public int lettura_id;
    public int limitOffset;
    public int limitCount;
    public int sortType;
    public boolean showOnlyRead;
    public boolean showRadioCode;
    public boolean showNoRadioCode;
    public List<String> enteIds;
    public List<String> fornituraIds;
    public List<String> periodicitaIds;
    public List<String> accessibilitaIds;
    public List<String> localitaIds;
    public List<String> indirizzoIds;
    public Date avvisoDate;
    public boolean avvisiWithoutDate;
    public String mDateEnd;
    public String mTimeEnd;
    public boolean avvisiDaRilasciare;
    public boolean avvisiRilasciati;

    public ReadingSearchParams searchParams;
    public CaricoTerminale caricoTerminale;

    public boolean showSostituzioni;

    /**
     * Only searchParams is initialised; other fields keep Java defaults. So limitOffset starts at
     * 0 here but is -1 after clearAll(), and text fields start as null rather than empty.
     */
    public ReadingFilters() {

        searchParams = new ReadingSearchParams();
    }

    /**
     * limitCount and showSostituzioni are not touched and keep their current values.
     */
    public void clearAll() {

        mostraNonTrattati = false;
        showFirstReadingDone = false;
        showOutOfPLan = false;
        showAppointments = false;
        civiciPari = false;
        civiciDispari = false;

        showOnlyRead = false;
        showRadioCode = false;
        showNoRadioCode = false;

        avvisiDaRilasciare = false;
        avvisiRilasciati = false;

        includiAccessibili = false;
        oldestReading = false;

        enteIds = null;
        fornituraIds = null;
        periodicitaIds = null;
        accessibilitaIds = null;
        localitaIds = null;
        indirizzoIds = null;
        avvisoDate = null;
        avvisiWithoutDate = false;
        mTimeEnd = null;
        mDateEnd = null;

        caricoTerminale = null;

        searchParams = new ReadingSearchParams();

        // Text filters are reset to empty strings, not null.
        limitOffset = -1;
        enteId = 0;
        ente = "";
        zona = "";
        localita = "";
        comune = "";
        indirizzo = "";
        civico = "";
        progressivo=0;
        sequenza=0;
        lettura_id=0;
        sortType = 0;
    }

    /**
     * Returns true when any of the listed flags, non-empty lists, end date, notice date or
     * terminal load is set. Free-text fields, the entity, locality and address id lists, sorting,
     * paging, search parameters, showOutOfPLan, avvisiWithoutDate and showSostituzioni are
     * ignored. Empty lists and an empty end date count as unset. So after clearAll() with
     * fornituraIds set to an empty list, the result is still false.
     */
    public boolean isFilterEnabled() {
        return (((accessibilitaIds != null) && (accessibilitaIds.size() > 0)) ||
                ((fornituraIds != null) && (fornituraIds.size() > 0)) ||
                civiciDispari ||
                civiciPari ||
                avvisiRilasciati ||
                avvisiDaRilasciare ||
                showFirstReadingDone ||
                mostraNonTrattati ||
                ((periodicitaIds != null) && (periodicitaIds.size() > 0)) ||
                ((mDateEnd != null) && (!mDateEnd.isEmpty())) ||
                showAppointments ||
                showRadioCode ||
                showNoRadioCode ||
                showOnlyRead ||
                includiAccessibili ||
                oldestReading ||
                (avvisoDate != null) ||
                (caricoTerminale != null));
    }
}
