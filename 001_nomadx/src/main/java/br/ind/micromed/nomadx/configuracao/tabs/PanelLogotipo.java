/*
 * Swing form where a clinic's name, address, contact and e-mail are entered, and an image file can
 * be chosen as the clinic logo. The logo is drawn into one panel. CriacaoLogoRemoto then composes
 * a 565x105 report header into a byte stream, which is decoded back and shown in a preview panel.
 * "Criar Logotipo" writes that decoded header as holter.png, and the text fields as logotipo.data,
 * under database/logo in the working directory. The listeners share fileLogotipo,
 * bufferedImageLogo, bufferedImageImage and larguraLogo, so the flow must be: load the logo, then
 * preview, then create.
 */
package br.ind.micromed.nomadx.configuracao.tabs;

import br.ind.micromed.nomadx.gui.api.OperacaoGUI;
import br.ind.micromed.nomadx.gui.api.OperacaoPanel;
import br.ind.micromed.thundera.util.image.CriacaoLogoRemoto;
import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class PanelLogotipo extends JPanel implements OperacaoPanel {

	private static final long serialVersionUID = 308087300042254808L;
	private JDialog jDialog;
	private JTextField jTextFieldNomeClinica;
	private JTextField jTextFieldEnderecoClinica;
	private JTextField jTextFieldContatoClinica;
	private JTextField jTextFieldEmailClinica;
	private JCheckBox jCheckBoxSemLogotipo;
	private JButton jButtonCarregarLogotipo;
	private JPanel jPanelLogotipo;
	private JPanel jPanelPreviewLogotipo;
	private File fileLogotipo;
	private BufferedImage bufferedImageLogo;
	private BufferedImage bufferedImageImage;
	/**
	 * Target size of the composed header: passed to CriacaoLogoRemoto and used as the drawn size
	 * of both previews; height-4 (101) is the drawn logo height.
	 */
	private int width = 565;
	private int height = 105;
	/**
	 * Drawn width of the logo. It starts at 200 and is changed only in plotaPreviewLogoClinica,
	 * only for images no wider than maxLarguraLogo.
	 */
	private int larguraLogo = 200;
	private final int maxLarguraLogo = 200;
	private JButton jButtonCriarLogotipo;
	private JButton jButtonSair;
	private JButton jButtonPreviewLogotipo;
	
	
	/**
	 * Inicia os componentes do painel.
	 */
	public PanelLogotipo(JDialog jDialog) {
		
		// Kept so the Sair button can stop the owning dialog.
		this.jDialog = jDialog;
		
		JLabel jLabelNomeClinica = new JLabel("Nome da Clínica:");
		jTextFieldNomeClinica = new JTextField();
		JLabel jLabelEnderecoClinica = new JLabel("Endereço Clínica:");
		jTextFieldEnderecoClinica = new JTextField();
		JLabel jLabelContatoClinica = new JLabel("Contato(s) da Clínica:");
		jTextFieldContatoClinica = new JTextField();
		JLabel jLabelEmailClinica = new JLabel("E-mail da Clínica:");
		jTextFieldEmailClinica = new JTextField();
		jCheckBoxSemLogotipo = new JCheckBox("Sem logotipo da clínica", true);
		jButtonCarregarLogotipo = new JButton("Carregar Logotipo");
		jPanelLogotipo = new JPanel();
		jPanelPreviewLogotipo = new JPanel();
		JLabel jLabelObs = new JLabel("Obs: O logotipo deverá ter 250x100. Os formatos de imagens suportados são JPG, JPEG, PNG e BMP.");
		jButtonCriarLogotipo = new JButton("Criar Logotipo");
		jButtonSair = new JButton("Sair");
		jButtonPreviewLogotipo = new JButton("Preview Logotipo");

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
							.addComponent(jPanelLogotipo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addGroup(groupLayout.createSequentialGroup()
								.addComponent(jCheckBoxSemLogotipo)
								.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jButtonCarregarLogotipo))
							.addComponent(jLabelNomeClinica)
							.addComponent(jTextFieldNomeClinica, GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE)
							.addComponent(jLabelEnderecoClinica)
							.addComponent(jTextFieldEnderecoClinica)
							.addComponent(jLabelContatoClinica)
							.addComponent(jTextFieldContatoClinica)
							.addComponent(jLabelEmailClinica)
							.addComponent(jTextFieldEmailClinica))
						.addComponent(jLabelObs)
						.addComponent(jPanelPreviewLogotipo, GroupLayout.PREFERRED_SIZE, 569, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(jButtonPreviewLogotipo)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jButtonCriarLogotipo)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jButtonSair)))
					.addContainerGap(110, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jLabelNomeClinica)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jTextFieldNomeClinica, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jLabelEnderecoClinica)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jTextFieldEnderecoClinica, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jLabelContatoClinica)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jTextFieldContatoClinica, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jLabelEmailClinica)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jTextFieldEmailClinica, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jCheckBoxSemLogotipo)
						.addComponent(jButtonCarregarLogotipo))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(jPanelLogotipo, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jLabelObs)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(jPanelPreviewLogotipo, GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED, 93, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(jButtonPreviewLogotipo)
						.addComponent(jButtonCriarLogotipo)
						.addComponent(jButtonSair))
					.addContainerGap())
		);
		// Layout is set before events() and applyValues(), so saved values load into a fully built
		// form.
		this.setLayout(groupLayout);
		events();
		applyValues();
	}

	/**
	 * Eventos dos componentes.
	 */
	@Override
	public void events() {

		jCheckBoxSemLogotipo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The load button is usable only while the "no logo" box is unchecked.
				jButtonCarregarLogotipo.setEnabled(!jCheckBoxSemLogotipo.isSelected());
				// Clears inside a 2-pixel margin in both panels so stale drawings disappear.
				// Painting goes straight through getGraphics instead of a paint override.
				jPanelLogotipo.getGraphics().clearRect(2, 2, jPanelLogotipo.getWidth()-4, jPanelLogotipo.getHeight()-4);
				jPanelPreviewLogotipo.getGraphics().clearRect(2, 2, jPanelPreviewLogotipo.getWidth()-4, jPanelPreviewLogotipo.getHeight()-4);
			}
		});
		
		jButtonCarregarLogotipo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					final JFileChooser chooser = new JFileChooser();
					FileNameExtensionFilter filter = new FileNameExtensionFilter("Imagens (*.png *.jpg *.jpeg *.bmp)", "png", "jpg", "jpeg", "bmp");
					chooser.setFileFilter(filter);
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setMultiSelectionEnabled(false);

					// A null parent centres the chooser on the screen rather than on this panel.
					int status = chooser.showDialog(null, "Selecionar");	
					if(status == JFileChooser.APPROVE_OPTION){
						fileLogotipo = chooser.getSelectedFile();
						// Missing or zero-length files are ignored with no message.
						if(fileLogotipo.exists() && fileLogotipo.length() > 0){
							// Both cached images are dropped so a new preview is required. Without
							// this, Criar could still write the header built from the previous
							// logo.
							bufferedImageLogo = null;
							bufferedImageImage = null;
							jTextFieldNomeClinica.requestFocus();
							jPanelLogotipo.getGraphics().clearRect(2, 2, jPanelLogotipo.getWidth()-4, jPanelLogotipo.getHeight()-4);
							// Draws the new logo first; the preview panel is then cleared because
							// its header no longer matches.
							plotaPreviewLogoClinica();
							jPanelPreviewLogotipo.getGraphics().clearRect(2, 2, jPanelPreviewLogotipo.getWidth()-4, jPanelPreviewLogotipo.getHeight()-4);
						}
					}
				} catch (Exception ex) {
					ThunderaLog.error(ex.getMessage(), ex);
				}
			}
		});
		
		jButtonPreviewLogotipo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Name and address are required; contact and e-mail may be empty.
				if(!StringUtils.isEmpty(jTextFieldNomeClinica.getText()) && 
						!StringUtils.isEmpty(jTextFieldEnderecoClinica.getText())){
					// bufferedImageLogo stays null when the chosen file could not be decoded, so
					// this also catches unreadable images.
					if(!jCheckBoxSemLogotipo.isSelected() && bufferedImageLogo == null){
						JOptionPane.showMessageDialog(null, "Seleciona a Logotipo da Clínica.", "Micromed", JOptionPane.ERROR_MESSAGE);
						return;
					}
					try {
						jTextFieldNomeClinica.requestFocus();	
						plotaPreviewLogoLaudo();
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, "Erro ao gerar o Logotipo Laudo.", "Micromed", JOptionPane.ERROR_MESSAGE);
						ThunderaLog.error(ex.getMessage(), ex);
					}
				}else{
					JOptionPane.showMessageDialog(null, "Infome o Nome e Endereço da Clínica.", "Micromed", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		jButtonCriarLogotipo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!StringUtils.isEmpty(jTextFieldNomeClinica.getText()) && 
						!StringUtils.isEmpty(jTextFieldEnderecoClinica.getText())){
					if(!jCheckBoxSemLogotipo.isSelected() && bufferedImageLogo == null){
						JOptionPane.showMessageDialog(null, "Seleciona a Logotipo da Clínica.", "Micromed", JOptionPane.ERROR_MESSAGE);
						return;
					}
					try {
						// Non-null only after a successful preview since the last logo load. It is
						// the exact image written, whatever the text fields hold now.
						if(bufferedImageImage != null){
							//Cria o Logo Holter.
							File destFile = new File(new File("").getAbsolutePath(), "database/logo/");
							// The whole database/logo directory is deleted first, removing any
							// earlier holter.png and logotipo.data, then recreated.
							FileUtils.deleteQuietly(destFile);
							if(!destFile.exists()) destFile.mkdirs();
							ImageIO.write(bufferedImageImage, "PNG", new File(destFile, "holter.png"));
							//Salva os dados da clínica.
							Properties properties = new Properties();
							properties.put("clinica", jTextFieldNomeClinica.getText());
							properties.put("endereco", jTextFieldEnderecoClinica.getText());
							properties.put("contato", jTextFieldContatoClinica.getText());
							properties.put("email", jTextFieldEmailClinica.getText());
							// Keys clinica, endereco, contato and email are the ones applyValues
							// reads back. The stream is closed in finally even if store fails.
							FileOutputStream fileOutputStream = new FileOutputStream(new File(destFile, "logotipo.data"));
							try {
								properties.store(fileOutputStream, null);
							} finally {
								fileOutputStream.close();
							}
							JOptionPane.showMessageDialog(null, "O logotipo de laudo foi gerado.", "Micromed", JOptionPane.INFORMATION_MESSAGE);
						}else{
							JOptionPane.showMessageDialog(null, "Antes de criar o logotipo click em gerar preview.", "Micromed", JOptionPane.WARNING_MESSAGE);
						}
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, "Erro ao gerar o Logotipo Laudo.", "Micromed", JOptionPane.ERROR_MESSAGE);
						ThunderaLog.error(ex.getMessage(), ex);
					}
				}else{
					JOptionPane.showMessageDialog(null, "Infome o Nome e Endereço da Clínica.", "Micromed", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		// Assumes the dialog passed to the constructor implements OperacaoGUI; otherwise the cast
		// throws ClassCastException on click.
		jButtonSair.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((OperacaoGUI)jDialog).stop();
			}
		});
	}

	@Override
	public void applyValues() {
		try {
			// The checkbox starts selected, and its ItemListener fires only on changes, so the
			// initial disabled state is set here.
			if(jCheckBoxSemLogotipo.isSelected())
				jButtonCarregarLogotipo.setEnabled(false);
			
			// Resolved against the current working directory, the same base used when saving.
			File logotipoData = new File(new File("").getAbsolutePath(), "database/logo/logotipo.data");
			if(logotipoData.exists()){
				Properties properties = new Properties();
				FileInputStream fileInputStream = new FileInputStream(logotipoData);
				try {
					properties.load(fileInputStream);
				} finally {
					fileInputStream.close();
				}
				// A missing key yields null, and setText(null) leaves the field empty. Any read
				// error is only logged and the form opens blank.
				jTextFieldNomeClinica.setText(properties.getProperty("clinica"));
				jTextFieldEnderecoClinica.setText(properties.getProperty("endereco"));
				jTextFieldContatoClinica.setText(properties.getProperty("contato"));
				jTextFieldEmailClinica.setText(properties.getProperty("email"));
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Plot logotipo da clinica. 
	 */
	private void plotaPreviewLogoClinica(){
		try {
			// Nothing to draw when the clinic chose no logo.
			if(jCheckBoxSemLogotipo.isSelected())
				return;
			
			bufferedImageLogo = readBufferedImage(fileLogotipo);

			if(bufferedImageLogo == null) return;

			// Example: an image 150 wide sets larguraLogo to 150, and one 80 wide is raised to the
			// 96 minimum. A 300-wide image leaves the earlier value (200 by default) untouched.
			if(bufferedImageLogo.getWidth() <= maxLarguraLogo)
				larguraLogo = bufferedImageLogo.getWidth() < 96 ? 96 : bufferedImageLogo.getWidth();

			// Centres the logo horizontally: a 565-wide panel with larguraLogo 150 gives
			// (565-150)/2 = 207.
			int posicaoX = ((jPanelLogotipo.getWidth() - larguraLogo) / 2);
			Image image = CriacaoLogoRemoto.scaledImage(bufferedImageLogo, maxLarguraLogo, width, height);
			jPanelLogotipo.getGraphics().clearRect(2, 2, jPanelLogotipo.getWidth()-4, jPanelLogotipo.getHeight()-4);
			// The scaled image is stretched to larguraLogo x 101 at y=2, staying inside the
			// 2-pixel margin regardless of the scaled result's own size.
			jPanelLogotipo.getGraphics().drawImage(image, posicaoX, 2, larguraLogo, height-4, null);

			// flush only releases cached resources; bufferedImageLogo keeps its pixels for the
			// later criaImagem call.
			bufferedImageLogo.flush();
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Plot preview do logotipo laudo. 
	 */
	private void plotaPreviewLogoLaudo(){
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Uses the current larguraLogo, so the header reflects the width chosen when the logo
			// was last drawn.
			CriacaoLogoRemoto criacaoLogoRemoto = new CriacaoLogoRemoto(width, height, larguraLogo, maxLarguraLogo);
			// bufferedImageLogo may be null here when the "no logo" box is selected; the box's
			// state is passed so the header can be composed without it.
			boolean logoCriada = criacaoLogoRemoto.criaImagem(bufferedImageLogo, jTextFieldNomeClinica.getText(), jTextFieldEnderecoClinica.getText(), 
					jTextFieldContatoClinica.getText(), jTextFieldEmailClinica.getText(), output, jCheckBoxSemLogotipo.isSelected());
			output.flush();
			// When criaImagem returns false, bufferedImageImage keeps its previous value and the
			// preview panel is not redrawn.
			if(logoCriada){
				byte[] buffer = output.toByteArray();
				output.close();
				// Decoding the generated bytes gives exactly the image that Criar later writes as
				// holter.png.
				bufferedImageImage = ImageIO.read(new ByteArrayInputStream(buffer));
				
				// Centres the header in the preview panel: a 565x105 image in a 569x105 panel
				// gives posicaoX 2 and posicaoY 0.
				int posicaoX = (jPanelPreviewLogotipo.getWidth() - bufferedImageImage.getWidth()) / 2;
				int posicaoY = (jPanelPreviewLogotipo.getHeight() - bufferedImageImage.getHeight()) / 2;
				
				jPanelPreviewLogotipo.getGraphics().clearRect(2, 2, jPanelPreviewLogotipo.getWidth()-4, jPanelPreviewLogotipo.getHeight()-4);
				jPanelPreviewLogotipo.getGraphics().drawImage(bufferedImageImage, posicaoX, posicaoY, width, height, null);
				
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
	}


	/**
	 * Lê a imagem em BufferedImage. 
	 */
	private BufferedImage readBufferedImage(File file){
		BufferedImage bufferedImage = null;
		try {
			try{
				// ImageIO.read returns null when no registered reader recognises the file; that
				// null is returned as is.
				bufferedImage = ImageIO.read(file);
			}catch(IIOException ex){
				// On a decoding error, readers are looked up by the upper-cased file extension,
				// e.g. "logo.png" gives "PNG".
				final String extensao = FilenameUtils.getExtension(file.getName()).toUpperCase();
				final Iterator<?> readers = ImageIO.getImageReadersByFormatName(extensao);            
				ImageReader reader = null;            
				// Stops at the first reader that can read a raster. If none can, the last reader
				// found is used; if none exists, reader stays null and the exception is logged by
				// the outer catch.
				while(readers.hasNext()) {   
					reader = (ImageReader) readers.next();
					if(reader.canReadRaster()) {
						break;
					}
				}

				final ImageInputStream input = ImageIO.createImageInputStream(file);
				try {
					reader.setInput(input);

					// Reads the raw samples of image 0 and copies them into a 4-byte ABGR image of
					// the same size.
					final Raster raster = reader.readRaster(0, null);        
					bufferedImage = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
					bufferedImage.getRaster().setRect(raster);
				} finally {
					// Reader and stream are released even when readRaster fails.
					if(reader != null) reader.dispose();
					if(input != null) input.close();
				}
			}
		} catch (Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		// Only a decoded image gets its Graphics2D configured; a null result goes back to
		// plotaPreviewLogoClinica, which then stops.
		if(bufferedImage != null)
			configuraGraphics2D(bufferedImage);
		return bufferedImage;
	}

	/**
	 * Configura Graphics2D da imagem.
	 */
	private void configuraGraphics2D(BufferedImage bufferedImage){
		// Creates a new Graphics2D for the image and sets quality hints on it: antialiasing,
		// bicubic interpolation, and quality colour and alpha rendering.
		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		graphics2D.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		graphics2D.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	}
}
