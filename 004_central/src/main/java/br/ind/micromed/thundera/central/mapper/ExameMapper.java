/*
 * Converts the current result-set row into an Exame, copying each column by name and then
 * replacing the exam type with the description of a registered extension when one exists. Because
 * of that lookup, each mapped row also costs a query through ExtensaoRepositorio.
 */
package br.ind.micromed.thundera.central.mapper;

import br.ind.micromed.thundera.central.model.Exame;
import br.ind.micromed.thundera.central.model.Extensao;
import br.ind.micromed.thundera.central.repositorio.ExtensaoRepositorio;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExameMapper implements Mapper<Exame> {

	/**
	 * Injected by Spring; an ExameMapper created with new has this field null, and row() would
	 * then fail at the extension lookup.
	 */
	@Autowired
	private ExtensaoRepositorio extensaoRepositorio;

	@Override
	public Exame row(ResultSet result) throws SQLException {

		Exame exame = new Exame();

		exame.setId(result.getLong("ID"));
		exame.setUuid(result.getString("UUID"));
		exame.setArquivo(result.getString("ARQUIVO"));
		exame.setPaciente(result.getString("PACIENTE"));
		exame.setMedico(result.getString("MEDICO"));
		// DATA_EXAME is kept as a string, unlike PROCESSADO, which is read as a timestamp.
		exame.setDataExame(result.getString("DATA_EXAME"));
		exame.setProcessado(result.getTimestamp("PROCESSADO"));
		exame.setEmergencia(result.getBoolean("EMERGENCIA"));
		exame.setFinalizado(result.getBoolean("FINALIZADO"));
		exame.setTipoExame(result.getString("TIPO_EXAME"));
		exame.setStatus(result.getString("STATUS"));
		exame.setClinicaLocal(result.getBoolean("CLINICA_LOCAL"));
		// getLong yields 0 for SQL NULL, so missing sizes or offset arrive as 0.
		exame.setTamanhoExame(result.getLong("TAMANHO_EXAME"));
		exame.setTamanhoPacote(result.getLong("TAMANHO_PACOTE"));
		exame.setOffset(result.getLong("OFFSET"));
		exame.setChecksum(result.getString("CHECKSUM"));
		exame.setLocalidade(result.getString("LOCALIDADE"));
		exame.setUsuario(result.getString("USUARIO"));
		exame.setExtensao(result.getString("EXTENSAO"));
		exame.setEquipamento(result.getString("EQUIPAMENTO"));
		exame.setRemoto(result.getString("REMOTO"));
		// The DIARIO_XML column feeds the diario property.
		exame.setDiario(result.getString("DIARIO_XML"));


		// A registered extension's description takes precedence over TIPO_EXAME
		String extensaoSplitada = exame.getExtensao();
		// The lookup uses the raw EXTENSAO value read above, so a null EXTENSAO is passed on to
		// the repository as is.
		Extensao extensao = extensaoRepositorio.buscaExtensaoPorTipo(extensaoSplitada);
		// With no match, the TIPO_EXAME value set earlier stays; for example, if EXTENSAO is "a"
		// and an extension of type "a" has description "B", tipoExame ends up "B".
		if(extensao != null)
		{
			exame.setTipoExame(extensao.getDescricao());
		}
				
		return exame;
	}
}
