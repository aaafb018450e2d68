/*
 * Asks the server whether a central device is authorized and turns the answer into a map keyed by
 * KeyResponse. doRequest appends the validation path to the base URL and posts model, uuid, build
 * and mac as a UTF-8 form. On status 200 it reads flags and a name from headers, then unzips the
 * body and splits it into tokens that getTokenValueOrNull picks out. A missing client, a failure
 * or any other status leaves the map empty or partly filled, so callers must treat absent keys as
 * unknown.
 */
package br.ind.micromed.thundera.http.request;

import br.ind.micromed.thundera.http.ThunderaClient;
import br.ind.micromed.thundera.http.util.HttpUtils;
import br.ind.micromed.thundera.util.compress.ThunderaZip;
import br.ind.micromed.thundera.util.log.ThunderaLog;
import br.ind.micromed.thundera.util.session.SessionUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class AutorizacaoCentralHttpRequest {

    /**
     * Each value is cast to String, so a non-String value throws ClassCastException, which the
     * generic catch logs, and the map comes back empty.
     */
    public enum KeyParam {
        URL,
        UUID,
        BUILD,
        MAC
    }

    public enum KeyResponse {
        HABILITADO,
        NOME,
        THUNDERA_FULL,//define se o thundera está liberado para funcionar completo
        USERS,//Dados de cadastro dos usuários
        CONFIG,//Configurações atuais do sistema thundera
        REVIEWER,//nome do revisor do sistema thundera
        POLITICA_SENHAS,
        CREDENCIAIS_SENHAS,
        TEMPO_EXPIRACAO_SESSAO
    }

    @Autowired
    private ThunderaClient client;

    @Autowired
    private ThunderaZip zip;

    public Map<KeyResponse, Object> doRequest(Map<KeyParam, Object> params) {

        Map<KeyResponse, Object> response = new HashMap<>();

        HttpPost httpPost = null;
        HttpEntity httpEntity = null;
        CloseableHttpResponse httpResponse = null;
        try {

            // The fixed path is appended to the base as it stands, so a base that ends in a slash
            // yields a double slash, and a missing URL becomes the text null.
            String url = String.format("%s%s", (String)params.get(KeyParam.URL), "/thundera/v2/service/central/autorizacao/validacao");
            String uuidDispositivo = (String) params.get(KeyParam.UUID);
            String build = (String) params.get(KeyParam.BUILD);
            String mac = (String) params.get(KeyParam.MAC);

            CloseableHttpClient httpClient = client.client();
            // With no client there is no request: the empty map is returned, and the finally block
            // still runs with all three resources null.
            if (httpClient == null) {
                return response;
            }

            List<NameValuePair> parameterList = new ArrayList<>(4);
            parameterList.add( new BasicNameValuePair("model", "central"));
            parameterList.add( new BasicNameValuePair("uuid", uuidDispositivo));
            parameterList.add( new BasicNameValuePair("build",build));
            parameterList.add( new BasicNameValuePair("mac", mac));
            httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(parameterList, Consts.UTF_8));

            httpResponse = httpClient.execute(httpPost);
            httpEntity = httpResponse.getEntity();
            int statusHTTP = httpResponse.getStatusLine().getStatusCode();

            ThunderaLog.debug("Operação HTTP -> Autorização Central. Retorno: " + statusHTTP);
            if (statusHTTP == 200) {
                // obtendo status no header
                response.put(KeyResponse.HABILITADO, httpResponse.getFirstHeader("HABILITADO").getValue().equals("0"));

                response.put(KeyResponse.NOME, httpResponse.getFirstHeader("NOME").getValue());

                response.put(KeyResponse.THUNDERA_FULL, httpResponse.getFirstHeader("THUNDERA_FULL").getValue().equals("0"));

                // Put first with null so that REVIEWER is present whether or not the server sends
                // the header.
                response.put(KeyResponse.REVIEWER, null);
                //o revisor só é preenchido quando o servidor envia o header
                if (httpResponse.containsHeader("REVISOR_EXAME")) {
                    response.put(KeyResponse.REVIEWER, httpResponse.getFirstHeader("REVISOR_EXAME").getValue());
                }

                // obtendo conteúdo no body
                byte[] data = zip.unzip(httpEntity.getContent());
                String str = new String(data, "UTF-8");
                // Tokens are joined by ]- and the users token loses its closing bracket to the
                // delimiter, so it is appended back. E.g. [u1]-cfg]-cred]-pol]-30 gives USERS [u1]
                // and TEMPO_EXPIRACAO_SESSAO 30. String.split drops trailing empty tokens, and
                // those then read as null.
                String[] dados = str.split("]-");
                data = null; //garbage

                //dados de usuarios
                response.put(KeyResponse.USERS, dados[0].equals("null") ? null : dados[0] + "]");
                //configuracao do sistema thundera
                response.put(KeyResponse.CONFIG, getTokenValueOrNull(dados, 1));
                //populando política de senha
                response.put(KeyResponse.CREDENCIAIS_SENHAS, getTokenValueOrNull(dados, 2));
                response.put(KeyResponse.POLITICA_SENHAS, getTokenValueOrNull(dados, 3));
                response.put(KeyResponse.TEMPO_EXPIRACAO_SESSAO, getTokenValueOrNull(dados, 4));
            }
        } catch (HttpHostConnectException e) {
            SessionUtil.setEnabledServer(false);
            ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), e.getMessage()));
        } catch (UnsupportedEncodingException ex) {
            ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
        } catch (ClientProtocolException ex) {
            ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ex.getMessage()));
        } catch (Exception ioe) {
            ThunderaLog.error(String.format("%s -> %s", getClass().getSimpleName(), ioe.getMessage()));
        } finally {
            // Runs on every path, including the early return, and gets whichever resources were
            // created before the exit.
            HttpUtils.destroy(client, httpResponse, httpPost, httpEntity);
        }

        return response;
    }

    /**
     * Returns null when the array is null, is too short or holds the literal text null. E.g.
     * length 3 with index 3 fails the test 3 < 4 and returns null, while a negative index passes
     * the test and throws.
     */
    public String getTokenValueOrNull(String[] dados, int index) {
        if (dados == null || dados.length < (index + 1)) {
            return null;
        }
        return (dados[index].equals("null") ? null : dados[index]);
    }
}
