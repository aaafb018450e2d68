/*
 * Stand-in for the native DICOM library "mmddcm" (001_nomadx dll/Mmddcm, loaded by JNA as
 * libmmddcm.so). Each function hands the work on to Debian's dcmtk tools (package dcmtk):
 * echoscu (C-ECHO), findscu -W + dcmdump (modality worklist C-FIND), img2dcm (JPEG page to
 * Secondary Capture), pdf2dcm (encapsulated PDF) and storescu (C-STORE). Strings come and go in
 * ISO-8859-1 (the caller sets jna.encoding). 0 = success; otherwise the tool's exit status, or -1.
 * Worklist rows: 13 fields joined by 0xBB (ISO-8859-1 "»"): PatientName, PatientSex,
 * PatientBirthDate, StudyInstanceUID, PatientID, Modality, SPS start date, SPS start time,
 * AccessionNumber, PatientSize, PatientWeight, ReferringPhysicianName,
 * RequestedProcedureDescription; the array ends with NULL and stays valid until the next query.
 * The DICOM file of a page or PDF is written beside it, its extension replaced by ".dcm".
 */
#include <dirent.h>
#include <fcntl.h>
#include <iconv.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/wait.h>
#include <unistd.h>

#define TIMEOUT "10"
#define CAMPOS 13
#define S(x) ((char *) ((x) != NULL ? (x) : ""))

static const char *TAGS[CAMPOS] = { "0010,0010", "0010,0040", "0010,0030", "0020,000d", "0010,0020",
	"0008,0060", "0040,0002", "0040,0003", "0008,0050", "0010,1020", "0010,1030", "0008,0090",
	"0032,1060" };

static char **linhas;

/* Runs argv (no shell); its standard output goes to the file saida (or nowhere). */
static int executa(char *const argv[], const char *saida)
{
	pid_t pid = fork();
	if (pid < 0)
		return -1;
	if (pid == 0) {
		int fd = open(saida != NULL ? saida : "/dev/null", O_WRONLY | O_CREAT | O_TRUNC, 0600);
		if (fd >= 0) {
			dup2(fd, 1);
			close(fd);
		}
		execvp(argv[0], argv);
		_exit(127);
	}
	int status;
	if (waitpid(pid, &status, 0) < 0)
		return -1;
	return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

static char *porta(int port)
{
	static char buf[16];
	snprintf(buf, sizeof(buf), "%d", port);
	return buf;
}

/* Adds "-k name=value" pairs (nomes[i] = valores[i]) to argv from a; empty values only when vazios. */
static int chaves(char **argv, int a, const char **nomes, const char **valores, int n, int vazios)
{
	for (int i = 0; i < n; i++) {
		if (!vazios && S(valores[i])[0] == '\0')
			continue;
		char *k = malloc(strlen(nomes[i]) + strlen(S(valores[i])) + 2);
		sprintf(k, "%s=%s", nomes[i], S(valores[i]));
		argv[a++] = "-k";
		argv[a++] = k;
	}
	return a;
}

static void liberaChaves(char **argv, int de, int ate)
{
	for (int i = de; i < ate; i++)
		if (strcmp(argv[i], "-k") == 0)
			free(argv[++i]);
}

int mmdDcmEchoServer(const char *ip, int port, const char *localAE, const char *targetAE)
{
	char *argv[] = { "echoscu", "-q", "-to", TIMEOUT, "-aet", S(localAE), "-aec", S(targetAE), S(ip),
		porta(port), NULL };
	return executa(argv, NULL);
}

/* UTF-8 (dcmdump +U8) to ISO-8859-1; text that does not convert is kept as it came. */
static char *latin1(const char *s)
{
	size_t inLen = strlen(s), outLen = inLen + 1;
	char *out = calloc(outLen, 1), *in = (char *) s, *o = out;
	iconv_t cd = iconv_open("ISO-8859-1//TRANSLIT", "UTF-8");
	if (cd == (iconv_t) -1 || iconv(cd, &in, &inLen, &o, &outLen) == (size_t) -1)
		strcpy(out, s);
	if (cd != (iconv_t) -1)
		iconv_close(cd);
	return out;
}

/* Reads the 13 fields of one response file through dcmdump and joins them with 0xBB. */
static char *linhaDoArquivo(const char *arquivo, const char *dump)
{
	char linha[8192];
	char *campos[CAMPOS] = { 0 };
	char *argv[8 + 2 * CAMPOS] = { "dcmdump", "-q", "+U8", "+L", "-s" };
	int a = 5;
	for (int i = 0; i < CAMPOS; i++) {
		argv[a++] = "+P";
		argv[a++] = (char *) TAGS[i];
	}
	argv[a++] = (char *) arquivo;
	argv[a] = NULL;
	executa(argv, dump);
	FILE *f = fopen(dump, "r");
	while (f != NULL && fgets(linha, sizeof(linha), f) != NULL) {
		char *tag = strchr(linha, '('), *abre = strchr(linha, '['), *fecha = strrchr(linha, ']');
		for (int i = 0; tag != NULL && i < CAMPOS; i++) {
			if (campos[i] == NULL && strncasecmp(tag + 1, TAGS[i], 9) == 0) {
				if (abre != NULL && fecha > abre)
					*fecha = '\0';
				campos[i] = latin1(abre != NULL && fecha > abre ? abre + 1 : "");
			}
		}
	}
	if (f != NULL)
		fclose(f);
	size_t tamanho = CAMPOS;
	for (int i = 0; i < CAMPOS; i++)
		tamanho += strlen(S(campos[i]));
	char *row = calloc(tamanho + 1, 1);
	for (int i = 0; i < CAMPOS; i++) {
		if (i > 0)
			strcat(row, "\xBB");
		strcat(row, S(campos[i]));
		free(campos[i]);
	}
	return row;
}

int mmdDcmWorklist(char ***patientData, int *nData, const char *ip, int port, const char *localAE,
		const char *targetAE, const char *name, const char *modality, const char *date,
		const char *accessionNumber)
{
	for (char **l = linhas; l != NULL && *l != NULL; l++)
		free(*l);
	free(linhas);
	linhas = calloc(1, sizeof(char *));
	*patientData = linhas;
	*nData = 0;

	char dir[] = "/tmp/mmddcm.XXXXXX", dump[64];
	if (mkdtemp(dir) == NULL)
		return -1;
	snprintf(dump, sizeof(dump), "%s.txt", dir);
	const char *nomes[] = { "SpecificCharacterSet", "PatientName", "PatientSex", "PatientBirthDate",
		"StudyInstanceUID", "PatientID", "ScheduledProcedureStepSequence[0].Modality",
		"ScheduledProcedureStepSequence[0].ScheduledProcedureStepStartDate",
		"ScheduledProcedureStepSequence[0].ScheduledProcedureStepStartTime", "AccessionNumber",
		"PatientSize", "PatientWeight", "ReferringPhysicianName", "RequestedProcedureDescription" };
	const char *valores[] = { "ISO_IR 100", name, "", "", "", "", modality, date, "", accessionNumber,
		"", "", "", "" };
	int nk = sizeof(nomes) / sizeof(nomes[0]);
	char *argv[16 + 2 * nk];
	char *inicio[] = { "findscu", "-q", "-W", "-to", TIMEOUT, "-aet", S(localAE), "-aec", S(targetAE),
		"-X", "-od", dir };
	int a = sizeof(inicio) / sizeof(inicio[0]);
	memcpy(argv, inicio, sizeof(inicio));
	a = chaves(argv, a, nomes, valores, nk, 1);
	argv[a++] = S(ip);
	argv[a++] = porta(port);
	argv[a] = NULL;
	int status = executa(argv, NULL);
	liberaChaves(argv, 0, a);

	struct dirent **lista;
	int n = scandir(dir, &lista, NULL, alphasort);
	for (int i = 0; i < n; i++) {
		char arquivo[4096];
		snprintf(arquivo, sizeof(arquivo), "%s/%s", dir, lista[i]->d_name);
		if (strncmp(lista[i]->d_name, "rsp", 3) == 0) {
			linhas = realloc(linhas, (*nData + 2) * sizeof(char *));
			linhas[(*nData)++] = linhaDoArquivo(arquivo, dump);
			linhas[*nData] = NULL;
		}
		if (lista[i]->d_name[0] != '.')
			unlink(arquivo);
		free(lista[i]);
	}
	if (n >= 0)
		free(lista);
	unlink(dump);
	rmdir(dir);
	*patientData = linhas;
	return status;
}

/* The page or PDF path with its extension replaced by .dcm */
static char *saidaDcm(const char *entrada)
{
	char *saida = malloc(strlen(entrada) + 5);
	strcpy(saida, entrada);
	char *ponto = strrchr(saida, '.');
	if (ponto == NULL || strchr(ponto, '/') != NULL)
		ponto = saida + strlen(saida);
	strcpy(ponto, ".dcm");
	return saida;
}

/* img2dcm / pdf2dcm with the study data as keys; mode != 0 takes study and series from firstDcm. */
static int converte(const char *ferramenta, const char *serieDe, const char *entrada, const char **valores,
		int mode, const char *firstDcm, const char *titulo)
{
	const char *nomes[] = { "SpecificCharacterSet", "AccessionNumber", "PatientName", "PatientID",
		"PatientBirthDate", "PatientSex", "PatientSize", "PatientWeight", "StudyInstanceUID", "Modality",
		"StudyDate", "StudyTime", "SeriesDate", "SeriesTime", "ReferringPhysicianName", "StudyDescription",
		"InstanceNumber", "SeriesNumber", "ContentDate", "ContentTime" };
	int nk = sizeof(nomes) / sizeof(nomes[0]);
	char *saida = saidaDcm(entrada);
	char *argv[12 + 2 * nk];
	int a = 0;
	argv[a++] = (char *) ferramenta;
	argv[a++] = "-q";
	if (mode != 0) {
		argv[a++] = (char *) serieDe;
		argv[a++] = S(firstDcm);
	}
	if (titulo != NULL) {
		argv[a++] = "+t";
		argv[a++] = (char *) titulo;
	}
	int k = a;
	a = chaves(argv, a, nomes, valores, nk, 0);
	argv[a++] = S(entrada);
	argv[a++] = saida;
	argv[a] = NULL;
	int status = executa(argv, NULL);
	liberaChaves(argv, k, a);
	free(saida);
	return status;
}

int mmdDcmJpg2Dcm(const char *jpgPath, const char *accessionNumber, const char *patientName,
		const char *patientId, const char *patientBirthday, const char *patientSex, const char *patientSize,
		const char *patientWeight, const char *studyInstance, const char *modality, const char *startDate,
		const char *startTime, const char *examDate, const char *examTime, const char *referringPhysicianName,
		const char *requestedProceduredDescription, const char *instanceNumber, int mode, const char *firstDcm)
{
	const char *valores[] = { "ISO_IR 100", accessionNumber, patientName, patientId, patientBirthday,
		patientSex, patientSize, patientWeight, studyInstance, modality, startDate, startTime, examDate,
		examTime, referringPhysicianName, requestedProceduredDescription, instanceNumber, "", examDate,
		examTime };
	return converte("img2dcm", "-sef", jpgPath, valores, mode, firstDcm, NULL);
}

int mmdDcmPdf2Dcm(const char *pdfPath, const char *accessionNumber, const char *patientName,
		const char *patientId, const char *patientBirthday, const char *patientSex, const char *patientSize,
		const char *patientWeight, const char *studyInstance, const char *modality, const char *startDate,
		const char *startTime, const char *examDate, const char *examTime, const char *referringPhysicianName,
		const char *requestedProceduredDescription, const char *instanceNumber, int seriesNumber, int mode,
		const char *firstDcm)
{
	char serie[16];
	snprintf(serie, sizeof(serie), "%d", seriesNumber);
	const char *valores[] = { "ISO_IR 100", accessionNumber, patientName, patientId, patientBirthday,
		patientSex, patientSize, patientWeight, studyInstance, modality, startDate, startTime, examDate,
		examTime, referringPhysicianName, requestedProceduredDescription, instanceNumber, serie, examDate,
		examTime };
	return converte("pdf2dcm", "+se", pdfPath, valores, mode, firstDcm, S(requestedProceduredDescription));
}

int mmdDcmSendFile(char **files, int count, const char *ip, int port, const char *localAE, const char *targetAE)
{
	if (count <= 0)
		return -1;
	char **argv = calloc(count + 13, sizeof(char *));
	char *inicio[] = { "storescu", "-q", "-xy", "-to", TIMEOUT, "-aet", S(localAE), "-aec", S(targetAE), S(ip),
		porta(port) };
	int a = sizeof(inicio) / sizeof(inicio[0]);
	memcpy(argv, inicio, sizeof(inicio));
	for (int i = 0; i < count; i++)
		argv[a++] = files[i];
	argv[a] = NULL;
	int status = executa(argv, NULL);
	free(argv);
	return status;
}
