import brarivio.structure.cfg.CFG;
import brarivio.structure.cfg.CachingCFGGenerator;
import brarivio.structure.cfg.InstructionCountMetric;
import brarivio.structure.cfg.InterDepCFGs;
import brarivio.structure.cfg.LoopMetric;

/**
 * Builds every CFG of the named classes found on one classpath entry, computes their metrics and
 * prints them with their call dependencies as JSON.
 * Usage: CFGExample <classpath entry> <class name>...
 */
public class CFGExample {
	public static void main(String[] args) throws Exception {
		CachingCFGGenerator generator = new CachingCFGGenerator(new String[] { args[0] });
		for(int i = 1; i < args.length; i++) {
			for(CFG cfg : generator.generateClassCFGs(args[i])) {
				new LoopMetric().calculate(cfg);
				new InstructionCountMetric().calculate(cfg);
			}
		}
		new InterDepCFGs(generator).writeJSON(System.out);
	}
}
