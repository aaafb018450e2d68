/*
 * Fills the compiled diary report from the classpath resource and then shows, prints or exports
 * it. geraRelatorio must run first because the other three only read the stored result. It is a
 * Spring component, so callers sharing one instance also share the last fill.
 */
package br.ind.micromed.thundera.util.jasper;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

@Component
public class RelatorioDiarioUtil {

	/**
	 * Holds the report of the last fill, null when that fill failed; show, print and exportPDF do
	 * nothing while it is null.
	 */
	private JasperPrint jasperPrint;

	/**
	 * The diary becomes the report's only record, and the events go in as the EVENTOS parameter.
	 * HASH is the MD5 of fixed text plus the current time, so it differs on each fill. A missing
	 * resource makes the fill fail, which is logged and clears the stored report.
	 */
	public void geraRelatorio(DiarioJasper diario, List<DiarioEvento> eventos) {
		InputStream stream = null;
		try {
			stream = RelatorioDiarioUtil.class.getResourceAsStream("/jasper/DiarioExameThundera.jasper");
			List<DiarioJasper> diarios = new ArrayList<>();
			diarios.add(diario);
			Map<String, Object> param = new HashMap<>();
			param.put("EVENTOS", eventos);
			param.put("HASH", DigestUtils.md5Hex(new StringBuilder("EMPRESA EXEMPLO => ").append(System.currentTimeMillis()).toString()));
			JRDataSource ds = new JRBeanCollectionDataSource(diarios);
			jasperPrint = JasperFillManager.fillReport(stream, param, ds);
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
			jasperPrint = null;
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	public void show() {
		try {
			if (jasperPrint != null) {
				// The hidden frame only owns the modal dialog. setVisible blocks until the user
				// closes it, after which the dialog and frame are disposed.
				JFrame owner = new JFrame();
				JDialog dialog = new JDialog(owner, "Diário de Exame", true);
				dialog.setSize(1024, 768);
				dialog.setLocationRelativeTo(null);
				JasperViewer viewer = new JasperViewer(this.jasperPrint, false);
				dialog.getContentPane().add(viewer.getContentPane());
				dialog.setVisible(true);
				dialog.dispose();
				owner.dispose();
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	public void print() {
		try {
			if (jasperPrint != null) {
				// Passing false prints straight to the default printer without a print dialog.
				JasperPrintManager.printReport(this.jasperPrint, false);
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	public void exportPDF(File dest) {

		try {
			// Exports only when the parent directory exists. A destination without a parent makes
			// getParentFile null, and the resulting exception is caught and logged.
			if (jasperPrint != null && dest.getParentFile().exists()) {
				JasperExportManager.exportReportToPdfFile(this.jasperPrint, dest.getAbsolutePath());
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}

	}

}
