/*
 * Builds and manages the patient BIN files used when scheduling an exam. Patient data is written
 * to a card or added to a data file through the native Holter library, and normalized upper-case
 * ".BINC" file names are built from three kinds of source record. The class also picks and clears
 * the destination path, saves a PacienteBinModel with Java serialization limited to a package
 * allowlist, and prints a blank daily diary. Most methods log failures through ThunderaLog and
 * return -1, null or a partial result. The worklist name builder rethrows as
 * IllegalArgumentException, and the TDataEnBinTarjeta name builder has no handler at all.
 */
package br.ind.micromed.nomadx.util;

import br.ind.micromed.nomadx.enums.ModoTrabalho;
import br.ind.micromed.nomadx.model.Exame;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.PacienteBinModel;
import br.ind.micromed.nomadx.model.WorklistDicom;
import br.ind.micromed.thundera.holter.Holterdll;
import br.ind.micromed.thundera.holter.TDataEnBinTarjeta;
import br.ind.micromed.thundera.holter.TDataEnBinTarjetaUnsigned;
import br.ind.micromed.thundera.holter.jni.LibraryHolter;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.jasper.DiarioEvento;
import br.ind.micromed.thundera.util.jasper.DiarioJasper;
import br.ind.micromed.thundera.util.jasper.RelatorioDiarioUtil;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Classe de utilidades para o processo de Programação de Exames no Nomad-X.
 */
public class ProgramacaoExameUtil {

    /**
     * Writes the patient record to the card path through the native BinToFile and returns its
     * status unchanged; -1 is returned when getting the library or the call throws.
     */
    public static int criaPacienteBin( final File sdcard, final TDataEnBinTarjeta binTarjeta ) {
	try {
	    final Holterdll DLL = new LibraryHolter().library();
	    return DLL.BinToFile( sdcard.getPath(), binTarjeta );
	} catch ( Exception ex ) {
	    ThunderaLog.error( ex.getMessage(), ex );
	}

	return -1;
    }

    /**
     * Same pattern using AddPatientDataToDataBin on an existing data file;
     * associaPacienteWorklistAoExame calls it after the user confirms.
     */
    public static int adicionaPacienteBin( final File data, final TDataEnBinTarjeta binTarjeta ) {
	try {
	    final Holterdll DLL = new LibraryHolter().library();
	    return DLL.AddPatientDataToDataBin( data.getPath(), binTarjeta );
	} catch ( Exception ex ) {
	    ThunderaLog.error( ex.getMessage(), ex );
	}

	return -1;
    }

    /**
     * Offers to attach patient data only when the card's exam has none; returns -1 on any other
     * read status, on a declined dialog or on error, and otherwise the status from
     * adicionaPacienteBin.
     */
    public static int associaPacienteWorklistAoExame( final File data, final TDataEnBinTarjeta binTarjetaOriginal ) {
	try {
	    final Holterdll DLL = new LibraryHolter().library();
	    // A scratch structure receives the read, so binTarjetaOriginal is never overwritten and is
	    // what gets written afterwards.
	    TDataEnBinTarjeta binTarjeta = new TDataEnBinTarjeta();

	    int status = -1;

	    // The read is repeated three times and only the status of the last attempt is checked.
	    for ( int x = 0; x < 3; x++ ) {
		status = DLL.BinDataFromFile( data.getPath(), binTarjeta );
	    }

	    // 7: o cartão contém um exame sem dados do paciente
	    if ( status != 7 ) {
		return -1;
	    }

	    // Modal dialog with no parent window; status is reused for its answer, so it is compared
	    // against YES_OPTION, not against DLL codes.
	    status = JOptionPane.showConfirmDialog( null,
		    "No cartão existe um exame sem dados do paciente.\nDeseja associar o paciente ao exame?",
		    "Micromed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );

	    if ( status != JOptionPane.YES_OPTION ) {
		return -1;
	    }

	    status = adicionaPacienteBin( data, binTarjetaOriginal );

	    return status;
	} catch ( Exception ex ) {
	    ThunderaLog.error( ex.getMessage(), ex );
	}

	return -1;
    }

    /**
     * Método vai montar a nomenclatura do arquivo BIN que será criado, baseado
     * nos dados contidos no objeto TDataEnBinTarjeta
     * 
     * @param binTarjeta
     * @return String contendo o nome
     */
    public static String montaNomeArquivo( final TDataEnBinTarjeta binTarjeta ) {
	// Fields are read through the unsigned wrapper; nothing here catches exceptions, so they reach
	// the caller.
	TDataEnBinTarjetaUnsigned unsigned = new TDataEnBinTarjetaUnsigned( binTarjeta );
	StringBuilder builder = new StringBuilder();

	builder.append( unsigned.getREDNombre_Paciente() ).append( "_" ).append( unsigned.getREDApellido_Paciente() )
		.append( "_" );

	// verify pads day and month to two digits, so 5 becomes "05"; the year is appended as read.
	builder.append( verify( unsigned.getREDDia_Nacimiento() ) ).append( "-" )
		.append( verify( unsigned.getREDMes_Nacimiento() ) ).append( "-" )
		.append( unsigned.getREDAnio_Nacimiento() ).append( "_" );

	builder.append( verify( unsigned.getREDDia_Inicio() ) ).append( "-" )
		.append( verify( unsigned.getREDMes_Inicio() ) ).append( "-" ).append( unsigned.getREDAnio_Inicio() );

	// NFD splits accented letters and the non-ASCII marks are dropped. Every other
	// non-alphanumeric character, including the "_" and "-" just added, becomes a space; runs of
	// spaces collapse and each space maps to "_". For example "João_Silva_05-03" becomes "Joao
	// Silva 05 03" and then "Joao_Silva_05_03".
	String name = Normalizer.normalize( builder.toString(), Normalizer.Form.NFD ).replaceAll( "[^\\p{ASCII}]", "" )
		.replaceAll( "[^a-zA-Z0-9\\s]", " " ).replaceAll( "(\\s{2,})", " " ).replaceAll( "\\s", "_" );

	name = StringUtils.trimToEmpty( name ) + ".BINC";

	// The suffix is upper-cased with the rest, so that fragment ends as "JOAO_SILVA_05_03.BINC".
	return name.toUpperCase();
    }

    /**
     * Método vai montar a nomenclatura do arquivo BIN que será criado, baseado
     * nos dados contidos no objeto WorklistDicom
     * 
     * @param worklistDicom
     * @return String contendo o nome
     */
    public static String montaNomeArquivo( final WorklistDicom worklistDicom ) {
	// Worklist dates arrive as "yyyyMMdd" strings for both the birthday and the exam start.
	StringBuilder builder = new StringBuilder();

	// Dates are parsed before anything is appended, so a bad date stops the name from being built
	// and an IllegalArgumentException is thrown.
	try {
	    Calendar dataNascimento = Calendar.getInstance();
	    dataNascimento.setTime( DateUtils.parseDate( worklistDicom.getPatientBirthday(), "yyyyMMdd" ) );
	    int bDay = dataNascimento.get( Calendar.DAY_OF_MONTH );
	    // Calendar months are zero-based, so a March date gives 2 and is stored as 3.
	    int bMonth = dataNascimento.get( Calendar.MONTH ) + 1;
	    int bYear = dataNascimento.get( Calendar.YEAR );

	    Calendar dataExame = Calendar.getInstance();
	    dataExame.setTime( DateUtils.parseDate( worklistDicom.getStartDate(), "yyyyMMdd" ) );
	    int eDay = dataExame.get( Calendar.DAY_OF_MONTH );
	    int eMonth = dataExame.get( Calendar.MONTH ) + 1;
	    int eYear = dataExame.get( Calendar.YEAR );

	    // splitName() must return at least two parts; otherwise an IllegalArgumentException is
	    // thrown.
	    builder.append( worklistDicom.splitName()[0].replace( " ", "_" ) ).append( "_" )
		    .append( worklistDicom.splitName()[1].replace( " ", "_" ) );

	    // The year also goes through verify, which leaves four-digit years unchanged.
	    builder.append( "_" ).append( verify( bDay ) ).append( "-" ).append( verify( bMonth ) ).append( "-" )
		    .append( verify( bYear ) );

	    builder.append( "_" ).append( verify( eDay ) ).append( "-" ).append( verify( eMonth ) ).append( "-" )
		    .append( verify( eYear ) );
	} catch ( Exception ex ) {
	    ThunderaLog.error( ex.getMessage(), ex );
	    throw new IllegalArgumentException( ex.getMessage(), ex );
	}

	// Same normalization as the other overloads, reached only when the block above completed.
	String name = Normalizer.normalize( builder.toString(), Normalizer.Form.NFD ).replaceAll( "[^\\p{ASCII}]", "" )
		.replaceAll( "[^a-zA-Z0-9\\s]", " " ).replaceAll( "(\\s{2,})", " " ).replaceAll( "\\s", "_" );

	name = StringUtils.trimToEmpty( name ) + ".BINC";

	return name.toUpperCase();
    }

    /**
     * Método vai montar a nomenclatura do arquivo BIN que será criado, baseado
     * nos dados contidos no objeto Exame
     * 
     * @param exame
     * @return String contendo o nome
     */
    public static String montaNomeArquivo( final Exame exame ) {
	// The patient name comes as one string; the birthday uses "dd/MM/yyyy".
	StringBuilder builder = new StringBuilder();

	try {
	    Calendar dataNascimento = Calendar.getInstance();
	    dataNascimento.setTime( DateUtils.parseDate( exame.getDataNascimento(), "dd/MM/yyyy" ) );
	    int bDay = dataNascimento.get( Calendar.DAY_OF_MONTH );
	    int bMonth = dataNascimento.get( Calendar.MONTH ) + 1;
	    int bYear = dataNascimento.get( Calendar.YEAR );

	    Calendar dataExame = Calendar.getInstance();
	    // Patterns are tried in order, so the exam date may carry time with or without seconds.
	    dataExame.setTime( DateUtils.parseDate( exame.getDataExame(), "dd/MM/yyyy HH:mm", "dd/MM/yyyy HH:mm:ss" ) );
	    int eDay = dataExame.get( Calendar.DAY_OF_MONTH );
	    int eMonth = dataExame.get( Calendar.MONTH ) + 1;
	    int eYear = dataExame.get( Calendar.YEAR );

	    // normalizeSpace already collapses whitespace runs; spaces then become "_" ahead of the
	    // shared normalization below.
	    builder.append( StringUtils.normalizeSpace( exame.getPaciente() ).replace( "  ", " " ).replace( " ", "_" ) );

	    builder.append( "_" ).append( verify( bDay ) ).append( "-" ).append( verify( bMonth ) ).append( "-" )
		    .append( verify( bYear ) );

	    builder.append( "_" ).append( verify( eDay ) ).append( "-" ).append( verify( eMonth ) ).append( "-" )
		    .append( verify( eYear ) );
	} catch ( Exception ex ) {
	    // Failures are only logged here. A bad date or a null name fails before the first append,
	    // leaving the builder empty, so the result is just ".BINC".
	    ThunderaLog.error( ex.getMessage(), ex );
	}

	String name = Normalizer.normalize( builder.toString(), Normalizer.Form.NFD ).replaceAll( "[^\\p{ASCII}]", "" )
		.replaceAll( "[^a-zA-Z0-9\\s]", " " ).replaceAll( "(\\s{2,})", " " ).replaceAll( "\\s", "_" );

	name = StringUtils.trimToEmpty( name ) + ".BINC";

	return name.toUpperCase();
    }

    /**
     * Upper-cases and removes whitespace, "_" and "-", so "Joao_Silva-05 03" becomes
     * "JOAOSILVA0503". A null input makes toUpperCase throw; this is logged and null is returned.
     */
    public static String ajustaNomeDoArquivo( String arquivo ) {
	try {
	    arquivo = arquivo.toUpperCase();
	    arquivo = StringUtils.deleteWhitespace( arquivo );
	    arquivo = StringUtils.remove( arquivo, "_" );
	    arquivo = StringUtils.remove( arquivo, "-" );

	} catch ( Exception ex ) {
	    ThunderaLog.error( ex.getMessage(), ex );
	}

	return arquivo;
    }

    /**
     * Replaces dest with the serialized model. If an existing file cannot be deleted, the
     * IOException is logged and nothing is written; errors never reach the caller.
     */
    public static void serializaObjeto( final File dest, final PacienteBinModel pacienteBin ) {
	try {
	    if ( dest.exists() ) {
		if ( !dest.delete() ) {
		    throw new IOException( "Não foi possível remover " + dest );
		}
	    }

	    // openOutputStream creates missing parent folders; the finally block closes the stream
	    // even when writing fails.
	    ObjectOutputStream stream = new ObjectOutputStream( FileUtils.openOutputStream( dest ) );
	    try {
		stream.writeObject( pacienteBin );
		stream.flush();
	    } finally {
		IOUtils.closeQuietly( stream );
	    }
	} catch ( Exception ex ) {
	    ThunderaLog.error( ex.getMessage(), ex );
	}
    }

    /**
     * Returns null when the file is missing or unreadable, holds a class outside the allowlist, or
     * does not hold a PacienteBinModel.
     */
    public static PacienteBinModel deserializaObjeto( final File orig ) {
	FileInputStream entrada = null;
	try {
	    if ( !orig.exists() ) {
		return null;
	    }

	    entrada = new FileInputStream( orig );
	    // resolveClass runs for every class descriptor in the stream, so each class in the object
	    // graph must pass classePermitida before it is loaded.
	    ObjectInputStream stream = new ObjectInputStream( entrada ) {
		@Override
		protected Class<?> resolveClass( final ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
		    if ( !classePermitida( desc.getName() ) ) {
			throw new InvalidClassException( desc.getName(), "Classe não permitida no arquivo do paciente" );
		    }
		    return super.resolveClass( desc );
		}
	    };
	    // A root object of another allowed type fails this cast and ends in the null return.
	    PacienteBinModel pacienteBin = (PacienteBinModel) stream.readObject();

	    return pacienteBin;
	} catch ( Exception ex ) {
	    ThunderaLog.error( ex.getMessage(), ex );
	    return null;
	} finally {
	    // Closing the file stream in finally also covers failures during stream setup; the
	    // wrapping ObjectInputStream is not closed separately.
	    IOUtils.closeQuietly( entrada );
	}
    }

    /**
     * Fills a diary report with the full patient name, exam date plus start time and the diary
     * instructions, then prints it; any failure, such as a null model, is only logged.
     */
    public static void imprimiDiario( final PacienteBinModel pacienteBin ) {
	try {

	    DiarioJasper diarioJasper = new DiarioJasper();
	    diarioJasper.setPaciente( pacienteBin.getNomePaciente() + " " + pacienteBin.getSobrenomePaciente() );

	    diarioJasper.setDataexame(
		    DateFormatUtils.format( pacienteBin.getDataRealizacao(), "dd/MM/yyyy" ) + " " + pacienteBin.getHoraInicio() );

	    diarioJasper.setObservacoes( pacienteBin.getInstrucaoDiario() );

	    List<DiarioEvento> eventos = new ArrayList<DiarioEvento>();

	    // One blank event instance is added 24 times, giving 24 empty rows.
	    DiarioEvento evento = new DiarioEvento( " ", " ", " " );
	    for ( int x = 0; x < 24; x++ ) {
		eventos.add( evento );
	    }

	    // The report helper is obtained from the Spring container rather than created here.
	    RelatorioDiarioUtil diarioUtil = SpringIoC.inject( RelatorioDiarioUtil.class );

	    diarioUtil.geraRelatorio( diarioJasper, eventos );

	    diarioUtil.print();

	} catch ( Exception ex ) {
	    ThunderaLog.error( ex.getMessage(), ex );
	}
    }

    /**
     * Local mode uses an "Exames" folder under getNomad(); other modes use getDestinoBin(). The
     * folder is created if it is missing.
     */
    public static File caminhoArquivoBin( final NomadX nomadX, final String arquivo ) {
	try {
	    File output = null;
	    ModoTrabalho modoTrabalho = ModoTrabalho.get( nomadX.getTipo() );

	    if ( modoTrabalho.isLocal() ) {
		output = new File( nomadX.getNomad(), "Exames" );
		output.mkdirs();
	    } else {
		output = new File( nomadX.getDestinoBin() );
		output.mkdirs();
	    }

	    ThunderaLog.info( "Informações do Arquivo para Pasta Exames -> " + output + " - > " + arquivo );

	    output = new File( output, arquivo );
	    // Any existing file with that name is removed, ignoring a failed delete, so the caller
	    // writes a new one; on error null is returned.
	    FileUtils.deleteQuietly( output );

	    return output;
	} catch ( Exception ex ) {
	    ThunderaLog.error( ex.getMessage(), ex );
	}

	return null;
    }

    /**
     * Allowlist check that deserializaObjeto applies to each class name read from the stream.
     */
    private static boolean classePermitida( final String nome ) {
	// Strips array prefixes and the trailing ";", so "[Ljava.lang.String;" becomes
	// "java.lang.String" and "[[I" becomes "I".
	String elemento = nome.replaceFirst( "^\\[+L?", "" ).replaceFirst( ";$", "" );
	// A single-letter element after "[" is a primitive array such as "[I" or "[B", which is always
	// allowed.
	if ( nome.startsWith( "[" ) && elemento.length() == 1 ) {
	    return true;
	}
	int indice = elemento.lastIndexOf( '.' );
	// A class in the default package gets an empty package name and is rejected.
	String pacote = indice < 0 ? "" : elemento.substring( 0, indice );
	// Any sub-package of "br.ind.micromed." passes. For java.lang, java.util, java.math and the
	// packages of PacienteBinModel's superclasses only the exact package passes, so
	// "java.util.concurrent" types are rejected.
	return elemento.startsWith( "br.ind.micromed." ) || "java.lang".equals( pacote ) || "java.util".equals( pacote )
		|| "java.math".equals( pacote ) || "com.jgoodies.binding.beans".equals( pacote )
		|| "com.jgoodies.common.bean".equals( pacote );
    }

    /**
     * Pads single-digit values to two characters: 7 gives "07", while 12 gives "12".
     */
    private static String verify( final int value ) {
	if ( value > 9 ) {
	    return new Integer( value ).toString();
	} else {
	    return String.format( "0%d", value );
	}
    }

}
