/*
 * Hands out increasing Long keys from one static counter, seeded on first use with the current
 * milliseconds plus this instance's hash code times a random 0–9.
 */
package br.ind.micromed.thundera.util.key;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class UniqueKeyGenerator {
	private static AtomicLong largest = new AtomicLong(0);
	
	private void initialize() {
		long hashcodeId = hashCode() * new Random().nextInt(10);
		long currentTime = System.currentTimeMillis();
		long uniqueId = currentTime + hashcodeId;
		// Seeds only while the counter still holds 0, so the running value is never reset.
		largest.compareAndSet(0, uniqueId);
	}
	
	public Long unikey() {
		if (largest.get() == 0) {
			initialize();
		}
		return largest.incrementAndGet();
	}
}
