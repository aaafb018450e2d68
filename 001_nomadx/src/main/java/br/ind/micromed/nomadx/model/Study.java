/*
 * Lombok-generated data holder that keeps an integer id, an hv_id and a purpose text.
 */
package br.ind.micromed.nomadx.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Study {
    private int id;
    private int hv_id;
    private String purpose;
}
