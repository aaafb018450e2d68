package br.ind.micromed.nomadx.model;

import lombok.Builder;
import lombok.Data;

/**
 * Lombok generates the builder and accessors; the underscore names give methods such as
 * getResponsible_name.
 */
@Builder
@Data
public class Organization {
    private String responsible_name;         // Nome do responsavel pela unidade
    private String responsible_surname;      // Sobrenome do responsavel pela unidade
    private String requesting_name;          // Nome do solicitante
    private String requesting_surname;       // Sobrenome do solicitante
    private String institution_name;         // Nome da unidade de saúde
}
