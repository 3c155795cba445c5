package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.BlackoutEntityDA;
import oracle.rat.tfa.entity.BlackoutEntity;
import oracle.rat.tfa.entity.BlackoutEvent;
import oracle.rat.tfa.entity.BlackoutTarget;
import oracle.rat.tfa.singletons.DbManager;

public class StoreAndConfigTest {

	@After
	public void closeStore() {
		DbManager.close();
	}

	@Test
	public void blackoutEntityIsReadBackAfterReopen() throws Exception {
		TestHome.make();
		Map<String, BlackoutEvent> events = new HashMap<String, BlackoutEvent>();
		events.put("ORA-00600", new BlackoutEvent("ORA-00600", new Date(), new Date(), "patching", false));
		Map<String, BlackoutTarget> targets = new HashMap<String, BlackoutTarget>();
		targets.put("ORCL", new BlackoutTarget("ORCL", events));
		new BlackoutEntityDA().pIdx.put(new BlackoutEntity("DATABASE", targets));
		DbManager.close();

		BlackoutEntity read = new BlackoutEntityDA().pIdx.get("DATABASE");
		assertEquals("patching", read.getTargets().get("ORCL").getEvents().get("ORA-00600").getReason());
	}

	@Test
	public void missingConfigKeyTakesDefaultAndPresentKeyOverrides() throws Exception {
		TestHome.make("maxLogCount=3");
		assertEquals(3, Global.getMaxLogCount());
		assertEquals(50L * 1048576L, Global.getMaxLogSize());
	}
}
