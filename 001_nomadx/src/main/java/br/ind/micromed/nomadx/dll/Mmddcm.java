package br.ind.micromed.nomadx.dll;

import com.sun.jna.Library;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Funções da biblioteca nativa mmddcm (DICOM) chamadas por ComandoDCMTK. Todas retornam 0 em caso
 * de sucesso.
 */
public interface Mmddcm extends Library {

	public int mmdDcmEchoServer(String ip, int port, String localAE, String targetAE);

	// devolve em patientData um array de linhas (terminado em NULL) e em nData o total de linhas
	public int mmdDcmWorklist(PointerByReference patientData, IntByReference nData, String ip, int port,
			String localAE, String targetAE, String name, String modality, String date, String accessionNumber);

	public int mmdDcmSendFile(String[] files, int count, String ip, int port, String localAE, String targetAE);

	public int mmdDcmJpg2Dcm(String jpgPath, String accessionNumber, String patientName, String patientId,
			String patientBirthday, String patientSex, String patientSize, String patientWeight,
			String studyInstance, String modality, String startDate, String startTime, String examDate,
			String examTime, String referringPhysicianName, String requestedProceduredDescription,
			String instanceNumber, int mode, String firstDcm);

	public int mmdDcmPdf2Dcm(String pdfPath, String accessionNumber, String patientName, String patientId,
			String patientBirthday, String patientSex, String patientSize, String patientWeight,
			String studyInstance, String modality, String startDate, String startTime, String examDate,
			String examTime, String referringPhysicianName, String requestedProceduredDescription,
			String instanceNumber, int seriesNumber, int mode, String firstDcm);

}
