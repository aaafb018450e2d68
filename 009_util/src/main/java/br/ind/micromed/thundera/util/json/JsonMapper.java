/*
 * Wraps one shared Jackson ObjectMapper as a Spring component: read parses JSON into the type the
 * TypeReference names, and write serializes an object back to JSON text.
 */
package br.ind.micromed.thundera.util.json;

import br.ind.micromed.thundera.util.log.ThunderaLog;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.stereotype.Component;

@Component
public class JsonMapper {
	private	ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * A parse failure is logged and yields null instead of an exception, while write rethrows its
	 * IOException as a RuntimeException.
	 */
	public <T> T read(TypeReference<T> type, String json) {
		Object result = null;
		try {
			result = mapper.readValue(json, type);
		}
		catch(Exception ex) {
			ThunderaLog.error(ex.getMessage(), ex);
		}
		return (T) result;
	}
	
	public <T> String write(T obj) {
		try {
			return mapper.writeValueAsString(obj);
		}
		catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
