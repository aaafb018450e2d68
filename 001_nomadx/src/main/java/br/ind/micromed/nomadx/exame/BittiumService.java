/*
 * Finds a mounted drive whose system display name contains FAROS_DATA and treats it as the Bittium
 * device. gerarJson writes patient, organization, pacemaker and study data as extra_info.json to
 * that drive's root. postApiBittimFaros runs the external configure_faros tool with the start mode
 * and duration in days. Later, lerUnidadeBittium opens PopupProcessamentoGUI, whose background
 * thread calls postApiGeraDataBin to run edf2mbin into DATA.BIN and passes the exit code to
 * messagemProcessamento. State is static and shared by every caller, and errorEDF set by a failed
 * conversion stops lerUnidadeBittium from reopening the popup until setErrorEDF(false) is called.
 */
package br.ind.micromed.nomadx.exame;

import br.ind.micromed.nomadx.enums.RetornoBittium;
import br.ind.micromed.nomadx.model.Bittium;
import br.ind.micromed.nomadx.model.NomadX;
import br.ind.micromed.nomadx.model.Organization;
import br.ind.micromed.nomadx.model.Pacemaker;
import br.ind.micromed.nomadx.model.PacienteBinModel;
import br.ind.micromed.nomadx.model.Patient;
import br.ind.micromed.nomadx.model.Study;
import br.ind.micromed.nomadx.repositorio.NomadXRepositorio;
import br.ind.micromed.thundera.util.ioc.SpringIoC;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import com.google.gson.Gson;
import com.jgoodies.binding.beans.BeanAdapter;
import com.jgoodies.common.base.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

/**
 * 
 * @description: Gerencia os arquivos do equipamento Bittium
 */

public class BittiumService {
	
	 /**
	  * Each root's display name is tested with contains, so a label with this text anywhere in it
	  * counts as the device.
	  */
	 private static final String FAROS_DATA = "FAROS_DATA";
	 /**
	  * It is concatenated straight onto the root path, which from File.listRoots already ends in a
	  * separator, so "E:\" gives "E:\extra_info.json" both when it is written and when it is
	  * passed to edf2mbin with -i.
	  */
	 private static String NAME_JSON = "extra_info.json";
	 /**
	  * Reloaded from the repository and applied on each postApiGeraDataBin call, so its directory
	  * reflects current settings at conversion time.
	  */
	 private static NomadX nomadX;
	 /**
	  * Set to true by messagemProcessamento on the two conversion-failure codes and by the popup
	  * on an exception, and cleared only through setErrorEDF.
	  */
	 private static boolean errorEDF = false;
	 private static boolean noPatient = false;
	 private static int associationMode = 0;
	
	/**
	 *
	 * @description: tipos de dispositivo
	 */
	public enum device {
		NONE(0),
		BITTIUM(1),
		NOMAD(2);

		/**
		 * Numeric code of each constant: 0, 1 or 2 in declaration order.
		 */
		public int typeDevice;

		private device(int type) {
			this.typeDevice = type;
		}
	}

    /**
     * Does nothing when no device is mounted; FileWriter truncates an existing extra_info.json,
     * and an IOException is only logged with the patient's name.
     */
    public static void gerarJson(BeanAdapter<PacienteBinModel> beanAdapter){
        try {
        	String unidadeBittium = isBittium();
        	if (Strings.isNotEmpty(unidadeBittium)) {
		        try (FileWriter writeFile = new FileWriter(unidadeBittium + NAME_JSON)) {
		            writeFile.write((new Gson().toJson(mapperBeanAdapterToBittium(beanAdapter))));
		        }
        	}
        } catch (IOException e) {
            ThunderaLog.error("Erro ao gerar o Arquivo Bittium do Paciente: " +
		            ((PacienteBinModel) beanAdapter.getBean()).getNomePaciente() +
		            "- Erro: " + e.getMessage());
        }
    }

    /**
     * With root "E:\", automatic start off and 7 days, the command is "./bin/configure_faros -o
     * E:\ -m -d 7". waitFor blocks the caller until the tool exits; only exit 0 is logged, and
     * other codes pass silently.
     */
    public static void postApiBittimFaros(BeanAdapter<PacienteBinModel> beanAdapter){ 
    	Process exec = null ;
        try {
        	String unidadeBittium = isBittium();
        	if (Strings.isNotEmpty( unidadeBittium )) {
        		String parametros = concatenarParametros(((PacienteBinModel) beanAdapter.getBean() ).isComecarAutomaticamente(), ((PacienteBinModel) beanAdapter.getBean() ).getDuracaoExame() );
				exec = Runtime.getRuntime().exec( "./bin/configure_faros -o ".concat( unidadeBittium ).concat(parametros) );
				int waitFor = exec.waitFor();
				if(waitFor == 0) {
					ThunderaLog.info("App do Bittium Executado com Sucesso.");
				}
        	}
        } catch (Exception e) {
            ThunderaLog.error("Erro ao executar App do Bittium - " + e.getMessage());
        }
    }

	/**
	 * @description; concatena parâmetros para enviar ao app Bittium
	 * @param tipoInicioExame true se o exame começa automaticamente
	 * @param diasExame duração do exame em dias
	 * @return parâmetros de linha de comando
	 */
	private static String concatenarParametros(boolean tipoInicioExame, int diasExame) {
		String parametros = "" ;

		/*
		 *   -m    : início manual da gravação
		 *   -d X  : duração da gravação em dias
		 * */

		if(!tipoInicioExame) {
			// Manual start adds -m: (false, 7) gives " -m -d 7" and (true, 7) gives " -d 7". The
			// leading space matters because the result is appended directly after the drive path.
			parametros += " -m -d ".concat( String.valueOf( diasExame ) );
		}else {
			parametros += " -d ".concat( String.valueOf( diasExame ) );
		}

		return parametros;
	}

	public static void lerUnidadeBittium () {
		try {
			String unidadeBittium = isBittium();
			// A previous conversion failure keeps the popup from opening even when the device is
			// present.
			if(Strings.isNotEmpty(unidadeBittium) && !errorEDF){
				PopupProcessamentoGUI popupProcessamentoGUI = new PopupProcessamentoGUI();
				// The dialog is APPLICATION_MODAL, so this call blocks until the popup disposes
				// itself at the end of processing.
				popupProcessamentoGUI.start();
			}
		}catch (Exception ex) {
			ThunderaLog.error( ex.getMessage(), ex );
		}
	}
	
	public static void moverArquivoDataBin(File origem, String destino){
       // renameTo is tried first; Files.move is the fallback when it returns false. Without
       // options Files.move also fails if the destination exists, and that failure is only logged.
       if (!origem.renameTo(new File(destino))) {
           try {
               Files.move(origem.toPath(), Paths.get(destino));
           } catch (IOException e) {
               ThunderaLog.error("Erro ao mover o arquivo " + origem.getAbsolutePath() + " para " + destino + " - Erro: " + e.getMessage());
           }
       }
    }

    public static int postApiGeraDataBin(String unidadeBittium) throws IOException, InterruptedException {
		
    	NomadXRepositorio nomadXRepositorio = SpringIoC.inject( NomadXRepositorio.class );
 		nomadX = nomadXRepositorio.buscaNomadX();
 		nomadX.apply();
		
		// mkdir creates only the last level and its false result, for example when the folder
		// already exists, is ignored.
		File diretorioBittium = new File(nomadX.getNomadx() + "\\Bittium\\");
		diretorioBittium.mkdir();
		
		// For root "E:\" and NomadX directory "C:\NX", the command is "./bin/edf2mbin -d E:\ -i
		// E:\extra_info.json -oC:\NX\Bittium\DATA.BIN", so gerarJson's file must already be on the
		// drive.
		Process exec = Runtime.getRuntime().exec( "./bin/edf2mbin -d ".concat( unidadeBittium ).concat( " -i " ).concat( unidadeBittium.concat(NAME_JSON) ).concat( " -o" ).concat( nomadX.getNomadx() + "\\Bittium\\" ).concat( "DATA.BIN" ) );	
		// The exit code is narrowed to a signed byte, so 255 returns as -1 and 256 as 0, and
		// RetornoBittium codes are compared against this narrowed value.
		return (byte) exec.waitFor();		
    }

	/**
	 * Mensagem no processamento do equipamento
	 * @param waitFor código de retorno do app de conversão
	 */
	public static void messagemProcessamento(int waitFor) {
		// Codes other than these three produce no dialog or log and leave errorEDF unchanged.
		if(waitFor == RetornoBittium.EDF_NOT_FOUND.getCodigoErro()) {
			errorEDF = true;
			JOptionPane.showMessageDialog(null,"EDF não encontrado ","Micromed", JOptionPane.ERROR_MESSAGE);
		}else if(waitFor == RetornoBittium.EDF_FILE_NOT_CONVERTED.getCodigoErro()) {
			errorEDF = true;
			JOptionPane.showMessageDialog(null,"Erro ao converter o EDF ", "Micromed", JOptionPane.ERROR_MESSAGE);
		}else if(waitFor == RetornoBittium.SUCESSO.getCodigoErro()) {
			ThunderaLog.info("App BittiumEdf do Bittium Executado com Sucesso.");
		}
	}

	/**
	 * Verifica se foi plugado o equipamento
	 * @return String
	 */
	public static String isBittium(){
        // Returns the path of the first matching root in listRoots order, or "" when none matches,
        // which callers test with Strings.isNotEmpty; with several devices only the first is used.
        File[] raiz = File.listRoots();
    	FileSystemView file = FileSystemView.getFileSystemView();
    	String pathBittium = "";
    	String nameDisco = "";
    	
    	for (File f : raiz) {
    		nameDisco = file.getSystemDisplayName(f);
    		if(nameDisco.contains(FAROS_DATA)) {
    			pathBittium = f.getPath();
    			break;
    		}
    	}
    	
    	return pathBittium;
    }
    
    /**
     * quantidade de equipamento bittium conectados
     * @return int
     */
    public static int quantidadeBittium() {
    	java.io.File[] raiz = File.listRoots();
    	int contador = 0;
    	FileSystemView file = FileSystemView.getFileSystemView(); 

    	// Same scan as isBittium but without the break, so every matching root is counted.
    	for (File f : raiz) {
    		String nameDisco = file.getSystemDisplayName(f);
    		if(nameDisco.contains(FAROS_DATA)) {
    			contador++;
    		}
    	}
    	
    	return contador;
    }
    
    /**
     * Mapeamento de BeanAdapter para objeto Json Bittium
     * @param beanAdapter
     * @return Bittium
     */
    private static Bittium mapperBeanAdapterToBittium(BeanAdapter<PacienteBinModel> beanAdapter) {
    	
    	SimpleDateFormat formatDate = new SimpleDateFormat( "dd/MM/yyyy" );
    	// The whole medications text becomes a single-element array rather than being split.
    	String[] medications = { ((PacienteBinModel)beanAdapter.getBean()).getMedicamentos() };
    	
    	String sexo = "";
    	
    	// Case-insensitive: "MASCULINO" gives "M", "feminino" gives "F", and any other value,
    	// including null, leaves "".
    	if("Masculino".equalsIgnoreCase(((PacienteBinModel)beanAdapter.getBean()).getSexo())) {
    		sexo = "M";
    	}else if("Feminino".equalsIgnoreCase(((PacienteBinModel)beanAdapter.getBean()).getSexo())) {
    		sexo = "F";
    	}
    	Patient patient = Patient.builder()
    			.affiliate_number( ((PacienteBinModel)beanAdapter.getBean()).getRegistroClinico() )
    			.birthday( formatDate.format( ((PacienteBinModel)beanAdapter.getBean()).getDataNascimento() ) )
    			.document( ((PacienteBinModel)beanAdapter.getBean()).getNumeroDocumento() )
    			.document_type( ((PacienteBinModel)beanAdapter.getBean()).getTipoDocumento() )
    			.gender( sexo )
    			.health_plan( ((PacienteBinModel)beanAdapter.getBean()).getConvenio() )
    			.height( ((PacienteBinModel)beanAdapter.getBean()).getAltura() )
    			.weight( ((PacienteBinModel)beanAdapter.getBean()).getPeso() )
    			.medications_in_use( medications )
    			.name( ((PacienteBinModel)beanAdapter.getBean()).getNomePaciente() )
    			.surname( ((PacienteBinModel)beanAdapter.getBean()).getSobrenomePaciente() )
    			.build();
	
	
    	Organization organization = Organization.builder()
    			.responsible_name ( "")
    			.responsible_surname( "" )
    			.requesting_name( ((PacienteBinModel)beanAdapter.getBean()).getNomeSolicitante() )
    			.requesting_surname( ((PacienteBinModel)beanAdapter.getBean()).getSobrenomeSolicitante() )
    			.institution_name( ((PacienteBinModel)beanAdapter.getBean()).getClinica() )
    			.build();

    	int histerese = 0;
    	// Only the exact string "Sim" gives 1; "sim", null or anything else gives 0.
    	if("Sim".equals( ((PacienteBinModel)beanAdapter.getBean()).getHisterese() )) {
    		histerese = 1;
    	}

    	Pacemaker pacemaker = Pacemaker.builder()
    			.av_interval( 0 )
    			.histeresis( histerese )
    			.histeresis_percent( ((PacienteBinModel)beanAdapter.getBean()).getPorcentagemFC() )
    			.type( ((PacienteBinModel)beanAdapter.getBean()).getIdMarcapasso() )
    			.min_hr( ((PacienteBinModel)beanAdapter.getBean()).getFcMinima() )
    			.max_hr( ((PacienteBinModel)beanAdapter.getBean()).getFcMaxima() )
    			.build();
    	
    	Study study = Study.builder()
    			.id( 0 )
    			.hv_id( 0 )
    			.purpose(  ((PacienteBinModel)beanAdapter.getBean()).getIndicacaoClinica() )
    			.build();

		return Bittium.builder()
				.patient( patient )
				.organization( organization )
				.pacemaker( pacemaker )
				.study( study )
				.rsn( 0 )
				.dsn( 0 )
				.build();
    }

    /**
     * Consulta o path do arquivo com a extensão informada
     * @param diretorio diretório base
     * @param extension extensão procurada, em maiúsculas
     * @return caminho absoluto do arquivo, ou vazio se não encontrado
     */
    public static String consultaArquivoEDF(String diretorio, String extension) {
        String pathFile;
        File dir = new File(diretorio);

        String[] directories = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isDirectory();
            }
        });
        // With several subdirectories the first name from list is used, and list gives no
        // guaranteed order. With one, Arrays.toString yields "[REC_01]" and the regex keeps only
        // digits and dots, giving "01". With none, "[]" becomes "" and the search runs in
        // diretorio itself.
        if (Arrays.asList(directories).size() > 1) {
            pathFile = directories[0].replaceAll("[^0-9.]", "");
        } else {
            pathFile = Arrays.toString(directories).replaceAll("[^0-9.]", "");
        }
        File baseFolder = new File(diretorio.concat("//").concat(pathFile));

        File[] files = baseFolder.listFiles();
        if (files == null) {
            return "";
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // The path is upper-cased but the extension is not, so it must be passed in upper
            // case, such as ".EDF". The first match in listFiles order is returned.
            if (file.getPath().toUpperCase().endsWith(extension)) {
                ThunderaLog.info("retornarDiretorioArquivoEdf() -> Arquivo Encontrado " + file.getAbsolutePath());
                return file.getAbsolutePath();
            }
        }
        return "";
    }

    /**
     * Deleta o arquivo informado
     */
    public static void deletaArquivo(String path){
        File file = new File(path);
        // The boolean from delete is discarded, so a missing or locked file fails without notice.
        file.delete();
    }

	public static boolean getErrorEDF() {
		return errorEDF;
	}
	
	public static void setErrorEDF(boolean error) {
		errorEDF = error;
	}

	public static void setNoPatient(boolean noJson) {
		noPatient = noJson;
	}
	
	public static boolean getNoPatient() {
		return noPatient;
	}

	public static void setAssociationMode(int mode) {
		associationMode = mode;
	}
	
	public static int getAssociationMode() {
		return associationMode;
	}
}
