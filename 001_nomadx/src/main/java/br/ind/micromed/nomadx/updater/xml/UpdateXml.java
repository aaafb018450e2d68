package br.ind.micromed.nomadx.updater.xml;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.ByteArrayInputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Classe para ler o XML de atualização
 *
 */
public class UpdateXml {

    private Document document;

    /**
     * If parsing fails, the error is only logged and the document stays null, so every extract
     * method below falls into its catch block and returns its default.
     */
    public UpdateXml(byte[] conteudo) {
        try {
            SAXBuilder sax = new SAXBuilder();
            // impede a resolução de entidades e DTDs externos
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(conteudo);
            this.document = sax.build(stream);
            stream.close();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
        }
    }

    /**
     * Retorna a versão atual do XML para realizar a atualização do NomadX
     *
     * @return String com a versão Ex: 0.1.0.0
     */
    public String extrairVersao() {
        try {
            Element raiz = document.getRootElement();
            Element versao = raiz.getChild("versao");
            return versao.getText();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return "0.0.0.0";
        }
    }

    /**
     * Retorna um boolean com o status "true" e "false" se o ZIP estará
     * fragmentado.
     *
     * @return true se o ZIP estiver fragmentado
     */
    public boolean extrairSplitZip() {
        try {
            Element raiz = document.getRootElement();
            // Reads the "split" attribute on the root element; a missing or non-boolean attribute
            // gives false.
            return raiz.getAttribute("split").getBooleanValue();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Retorna o tamanho de partes do ZIP fragmentado.
     *
     * @return a quantidade de partes do ZIP
     */
    public int extrairPartsZip() {
        try {
            Element raiz = document.getRootElement();
            // Reads the "parts" attribute on the root element; a missing or non-integer attribute
            // gives 0.
            return raiz.getAttribute("parts").getIntValue();
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return 0;
        }
    }

    /**
     * Retorna a versão do JVM
     *
     * @return String com a versão do JVM
     */
    public String extrairJVM() {
        try {
            Element raiz = null;
            Element java = null;

            raiz = document.getRootElement();
            java = raiz.getChild("java");
            // Returns null when <java> is empty, and also (through the catch) when it is absent.
            // getChildText gives null when there is no <jre> child.
            if (java.getChildren().size() <= 0) {
                return null;
            }
            return java.getChildText("jre");
        } catch (Exception ex) {
            ThunderaLog.error(ex.getMessage(), ex);
            return null;
        }
    }

}
