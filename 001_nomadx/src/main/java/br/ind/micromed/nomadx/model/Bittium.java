/*
 * Plain data holder whose getters, setters, equals, hashCode, toString, constructors and builder
 * are all generated by Lombok from its fields.
 */
package br.ind.micromed.nomadx.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Modelo com dados do tipo Bittium.
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class Bittium {

    private Patient patient;
    private Pacemaker pacemaker;
    private Organization organization;
    private Study study;
    private int rsn;
    private int dsn;

}
