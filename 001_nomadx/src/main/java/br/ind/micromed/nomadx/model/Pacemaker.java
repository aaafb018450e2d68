package br.ind.micromed.nomadx.model;

import lombok.Builder;
import lombok.Data;

/**
 * Lombok builder; any field the builder omits stays 0.
 */
@Builder
@Data
public class Pacemaker {
    private int type;
    private int min_hr; // MIN HR
    private int max_hr; // MAX HR   
    private int histeresis;
    private int histeresis_percent; // HYST percentual
    private int av_interval; // AV
}
