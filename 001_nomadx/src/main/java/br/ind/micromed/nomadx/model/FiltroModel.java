/*
 * Bindable set of search criteria: several text fields plus a start date and a Boolean flag tied
 * to it. Each setter fires a change event whose name must match its bean property, because the
 * JGoodies binding relies on that name to update bound components.
 */
package br.ind.micromed.nomadx.model;

import com.jgoodies.binding.beans.Model;

import java.util.Date;

public class FiltroModel extends Model {

    private String name;
    private String clinicalRecord;
    private String studyInstance;
    private String modality;
    private Date startDate;
    private String accessionNumber;
    private Boolean filterStartDate;

    /**
     * Defaults give a blank filter whose start date is the moment of construction with its flag
     * on; every text field starts as an empty string, not null.
     */
    public FiltroModel() {
        this.name = "";
        this.clinicalRecord = "";
        this.studyInstance = "";
        this.modality = "";
        this.startDate = new Date();
        this.accessionNumber = "";
        this.filterStartDate = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldValue = this.name;
        this.name = name;
        firePropertyChange("name", oldValue, this.name);
    }

    public String getClinicalRecord() {
        return clinicalRecord;
    }

    public void setClinicalRecord(String clinicalRecord) {
        String oldValue = this.clinicalRecord;
        this.clinicalRecord = clinicalRecord;
        firePropertyChange("clinicalRecord", oldValue, this.clinicalRecord);
    }

    public String getStudyInstance() {
        return studyInstance;
    }

    public void setStudyInstance(String studyInstance) {
        String oldValue = this.studyInstance;
        this.studyInstance = studyInstance;
        firePropertyChange("studyInstance", oldValue, this.studyInstance);
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        String oldValue = this.modality;
        this.modality = modality;
        firePropertyChange("modality", oldValue, this.modality);
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * The caller's Date object is kept as given, not copied, so changing it afterwards alters the
     * filter without any change event.
     */
    public void setStartDate(Date startDate) {
        Date oldValue = this.startDate;
        this.startDate = startDate;
        firePropertyChange("startDate", oldValue, this.startDate);
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        String oldValue = this.accessionNumber;
        this.accessionNumber = accessionNumber;
        firePropertyChange("accessionNumber", oldValue, this.accessionNumber);
    }

    public Boolean getFilterStartDate() {
        return filterStartDate;
    }

    public void setFilterStartDate(Boolean filterStartDate) {
        Boolean oldValue = this.filterStartDate;
        this.filterStartDate = filterStartDate;
        firePropertyChange("filterStartDate", oldValue, this.filterStartDate);
    }
}
