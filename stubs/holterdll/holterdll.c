/*
 * Stand-in for the recorder card library "Holterdll" (006_holter Holterdll / LibraryHolter, loaded
 * by JNA as libHolterdll.so). It is not the recorder maker's format: a plain format of its own that
 * lets the programs' card jobs run on files made here.
 *
 * Recorder file (DATA.BIN, *.BIN): a 64-byte recorder header, the 1024-byte patient record
 * (TDataEnBinTarjeta, fields as in TDataEnBinTarjetaUnsigned) at byte 64, then the signal from byte
 * 1088. Header: byte 32 = 0 (or 2), byte 33 = 0, bytes 34-35 the recorder serial (uint16,
 * little-endian), as NSGravadorUtil reads them; the other header bytes are zero.
 * No patient data = the patient's name and surname fields (record bytes 12 to 92) are all zero.
 * PACIENTE.BIN (written by BinToFile into the card folder): a zero header and the record, no signal.
 * Signal rate: SIGNAL_BYTES_PER_SECOND bytes per second (3 channels x 256 samples/s x 16 bits);
 * seconds of data = (file size - 1088) / SIGNAL_BYTES_PER_SECOND.
 * BINC file: the BIN's 64-byte header with "BINC" and the BIN's length (uint32, little-endian) in
 * its first 8 bytes (bytes 32-35 stay as in the BIN), then the whole BIN packed with PackBits
 * (control byte c: 0..127 = c+1 literal bytes follow; 129..255 = next byte repeated 257-c times).
 * Return codes as MensagemErroDll: 0 OK, 1 folder missing, 2 file missing, 3 cannot create,
 * 4 cannot save, 5 cannot load, 7 no patient data, 8 no signal, 10 cannot extract,
 * 11 already has patient data, 12 cannot add patient data. lpdwLen receives the bytes written.
 * AddPatientDataToDataBin writes the patient part of the record (bytes 8 to 895) and keeps the
 * recording's own fields (header and start time, recorder serial REDRSN and what follows).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define HEADER 64
#define RECORD 1024
#define SIGNAL_BYTES_PER_SECOND 1536

static int readAll(const char *path, unsigned char **buf, long *len)
{
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return 2;
	fseek(f, 0, SEEK_END);
	*len = ftell(f);
	rewind(f);
	*buf = malloc(*len > 0 ? *len : 1);
	int ok = *buf != NULL && fread(*buf, 1, *len, f) == (size_t) *len;
	fclose(f);
	if (!ok) {
		free(*buf);
		return 5;
	}
	return 0;
}

static int writeAll(const char *path, const unsigned char *buf, long len)
{
	FILE *f = fopen(path, "wb");
	if (f == NULL)
		return 3;
	int ok = fwrite(buf, 1, len, f) == (size_t) len;
	return (fclose(f) == 0 && ok) ? 0 : 4;
}

static int semPaciente(const unsigned char *rec)
{
	for (int i = 12; i <= 92; i++)
		if (rec[i] != 0)
			return 0;
	return 1;
}

int BinDataFromFile(const char *Filename, unsigned char *P)
{
	FILE *f = fopen(Filename, "rb");
	if (f == NULL)
		return 2;
	size_t n = fseek(f, HEADER, SEEK_SET) == 0 ? fread(P, 1, RECORD, f) : 0;
	fclose(f);
	if (n != RECORD)
		return 5;
	return semPaciente(P) ? 7 : 0;
}

int BinToFile(const char *Filename, const unsigned char *P)
{
	struct stat st;
	if (stat(Filename, &st) != 0 || !S_ISDIR(st.st_mode))
		return 1;
	char path[4096];
	unsigned char arquivo[HEADER + RECORD] = { 0 };
	memcpy(arquivo + HEADER, P, RECORD);
	snprintf(path, sizeof(path), "%s/PACIENTE.BIN", Filename);
	return writeAll(path, arquivo, sizeof(arquivo));
}

int AddPatientDataToDataBin(const char *dataFilename, const unsigned char *P)
{
	unsigned char rec[RECORD];
	int status = BinDataFromFile(dataFilename, rec);
	if (status != 7)
		return status == 0 ? 11 : status;
	FILE *f = fopen(dataFilename, "r+b");
	if (f == NULL)
		return 12;
	int ok = fseek(f, HEADER + 8, SEEK_SET) == 0 && fwrite(P + 8, 1, 888, f) == 888;
	return (fclose(f) == 0 && ok) ? 0 : 12;
}

int SecondsOfDataFromFile(const char *Filename, int *SecondsOfData)
{
	struct stat st;
	if (stat(Filename, &st) != 0)
		return 2;
	if (st.st_size < HEADER + RECORD)
		return 5;
	*SecondsOfData = (int) ((st.st_size - HEADER - RECORD) / SIGNAL_BYTES_PER_SECOND);
	return st.st_size == HEADER + RECORD ? 8 : 0;
}

int BinToBinC(const char *FilenameBinario, const char *NewFilenameBinC, int *lpdwLen)
{
	unsigned char *in;
	long len;
	int status = readAll(FilenameBinario, &in, &len);
	if (status != 0)
		return status;
	if (len < HEADER + RECORD) {
		free(in);
		return 5;
	}
	unsigned char *out = malloc(HEADER + 2 * len + 1); /* a literal byte before a pair takes two bytes */
	long o = HEADER, i = 0;
	memcpy(out, in, HEADER);
	memcpy(out, "BINC", 4);
	for (int b = 0; b < 4; b++)
		out[4 + b] = (unsigned char) (len >> (8 * b));
	while (i < len) {
		long run = 1;
		while (i + run < len && run < 128 && in[i + run] == in[i])
			run++;
		if (run > 1) {
			out[o++] = (unsigned char) (257 - run);
			out[o++] = in[i];
			i += run;
			continue;
		}
		long lit = 1;
		while (i + lit < len && lit < 128 && !(i + lit + 1 < len && in[i + lit] == in[i + lit + 1]))
			lit++;
		out[o++] = (unsigned char) (lit - 1);
		memcpy(out + o, in + i, lit);
		o += lit;
		i += lit;
	}
	status = writeAll(NewFilenameBinC, out, o);
	if (status == 0 && lpdwLen != NULL)
		*lpdwLen = (int) o;
	free(in);
	free(out);
	return status;
}

int BinCToBin(const char *FilenameBinC, const char *NewFilenameBin, int *lpdwLen)
{
	unsigned char *in;
	long len;
	int status = readAll(FilenameBinC, &in, &len);
	if (status != 0)
		return status;
	long size = 0;
	if (len >= HEADER && memcmp(in, "BINC", 4) == 0)
		for (int b = 3; b >= 0; b--)
			size = (size << 8) | in[4 + b];
	unsigned char *out = malloc(size > 0 ? size : 1);
	long i = HEADER, o = 0;
	status = size >= HEADER + RECORD ? 0 : 10;
	while (status == 0 && i < len) {
		int c = in[i++];
		long n = c < 128 ? c + 1 : 257 - c;
		if (c == 128)
			continue;
		if (o + n > size || (c < 128 ? i + n > len : i >= len)) {
			status = 10;
			break;
		}
		if (c < 128) {
			memcpy(out + o, in + i, n);
			i += n;
		} else
			memset(out + o, in[i++], n);
		o += n;
	}
	if (status == 0 && o != size)
		status = 10;
	if (status == 0) {
		status = writeAll(NewFilenameBin, out, size);
		if (status == 0 && lpdwLen != NULL)
			*lpdwLen = (int) size;
	}
	free(in);
	free(out);
	return status;
}
