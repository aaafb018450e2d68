/*
 * Lombok-generated data holder with a builder for a record name, an exam duration and a disk
 * drive, all kept as strings.
 */
package br.ind.micromed.nomadx.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RecordeType {
    private String record;
    private String examDuration;
    private String diskDrive;

    RecordeType(String record, String examDuration, String diskDrive) {
        this.record = record;
        this.examDuration = examDuration;
        this.diskDrive = diskDrive;
    }
}
