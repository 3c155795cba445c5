/*
 * Tests RandomFileReader on alert logs written into a fresh test home. binarySearch by Date must
 * return the byte offset of the timestamp line for that second, and getNextHigherTimestampOffset
 * must return the offset of the first line dated after a given time. A search in a file that does
 * not exist must give -1.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Test;

import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.entity.FileEntity;

public class RandomFileReaderTest {

	@Test
	public void binarySearchFindsTheLineOfADate() throws Exception {
		File home = TestHome.make();
		File log = new File(home, "alert_orcl.log");
		long[] offsets = new long[200];
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < offsets.length; i++) {
			// The offset is taken before the timestamp line is appended, and every timestamp is
			// followed by a line without a date, so the search has to pass over those; the text is
			// ASCII, so character counts equal byte offsets.
			offsets[i] = text.length();
			// i/60 and i%60 give minute and second: i = 120 is 10:02:00 and i = 199 is 10:03:19.
			text.append(String.format("Thu Mar  7 10:%02d:%02d 2019%n", i / 60, i % 60));
			text.append("Thread 1 advanced to log sequence " + i + "\n");
		}
		try (FileWriter out = new FileWriter(log)) {
			out.write(text.toString());
		}
		FileEntity fe = new FileEntity(log.getPath(), log.getName(), "ALERT", "rdbms", "orcl", "orcl", "host1");
		for (int i : new int[] { 0, 1, 57, 120, 199 }) {
			Date d = Date.from(LocalDateTime.of(2019, 3, 7, 10, i / 60, i % 60).atZone(ZoneId.systemDefault()).toInstant());
			assertEquals("line " + i, offsets[i], new RandomFileReader(fe).binarySearch(d));
		}
	}

	@Test
	public void nextHigherTimestampIsTheLineRightAfterTheDate() throws Exception {
		File log = new File(TestHome.make(), "alert_orcl.log");
		try (FileWriter out = new FileWriter(log)) {
			out.write("Thu Mar  7 10:00:00 2019\nThu Mar  7 10:00:01 2019\nThu Mar  7 10:00:02 2019\n");
		}
		FileEntity fe = new FileEntity(log.getPath(), log.getName(), "ALERT", "rdbms", "orcl", "orcl", "host1");
		Date d = Date.from(LocalDateTime.of(2019, 3, 7, 10, 0, 0).atZone(ZoneId.systemDefault()).toInstant());
		// Each line is 25 bytes, so 25 is the start of the second line, 10:00:01, the first one
		// later than 10:00:00 when searching from offset 0.
		assertEquals(25, new RandomFileReader(fe).getNextHigherTimestampOffset(d, 0));
	}

	@Test
	public void lineSearchOfAMissingFileFindsNoOffset() throws Exception {
		File log = new File(TestHome.make(), "alert_none.log");
		FileEntity fe = new FileEntity(log.getPath(), log.getName(), "ALERT", "rdbms", "orcl", "orcl", "host1");
		assertEquals(-1, new RandomFileReader(fe).binarySearch(3L));
	}
}
