package brarivio.structure.cfg;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The CFG cache under its older name: it has no classpath, and its CFGs are added from outside.
 */
public class CFGCollection extends CachingCFGGenerator {
	private final Map<String, Map<String, CFG>> cfgs;

	public CFGCollection() {
		this(new HashMap<String, Map<String, CFG>>());
	}

	private CFGCollection(Map<String, Map<String, CFG>> cfgs) {
		super(new String[0], cfgs);
		this.cfgs = cfgs;
	}

	/** Files each CFG under the class and its own method name. */
	public void addCFGs(String className, Set<CFG> classCFGs) {
		Map<String, CFG> clsCFGs = cfgs.computeIfAbsent(className, k -> new HashMap<String, CFG>());
		for(CFG cfg : classCFGs) clsCFGs.put(cfg.getMethodName(), cfg);
	}
}
