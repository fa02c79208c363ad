package brarivio.structure.cfg;

import static brarivio.structure.cfg.ASMCFGBuilderTest.CP;
import static brarivio.structure.cfg.ASMCFGBuilderTest.FIXTURE;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ProgramCFGExtractorTest {
	@SuppressWarnings("deprecation")
	@Test
	public void programCFGsFromMain() {
		// Twice in one JVM: the JDK's classes are not on the classpath, so appOnly false finds the same.
		for(boolean appOnly : new boolean[] { true, false }) {
			CFGCollection cfgs = ProgramCFGExtractor.extract(CP, FIXTURE, appOnly);
			assertTrue(cfgs.hasCFG(FIXTURE, "main([Ljava/lang/String;)V"));
			assertTrue(cfgs.hasCFG(FIXTURE, "loop(I)I"));
			assertTrue(cfgs.hasCFG(FIXTURE, "twice(I)I"));
			assertFalse(cfgs.hasCFG(FIXTURE, "pick(I)I"));
			assertEquals(4, cfgs.getCFGsForClass(FIXTURE).size());
			assertEquals(4, cfgs.getAllGeneratedCFGs().size());
		}
	}
}
