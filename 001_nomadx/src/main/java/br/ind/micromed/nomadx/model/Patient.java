package br.ind.micromed.nomadx.model;

import lombok.Builder;
import lombok.Data;

/**
 * Patient of the Bittium extra_info.json; the snake_case field names are the JSON keys.
 */
@Builder
@Data
public class Patient {
    private String affiliate_number;        // Registro clínico
    private String birthday;                // dd/MM/yyyy
    private String document;
    private String document_type;
    private String gender;                  // "M", "F" ou ""
    private String health_plan;             // Convênio
    private int height;                     // cm
    private int weight;                     // kg
    private String[] medications_in_use;
    private String name;
    private String surname;
}
