package brarivio.structure.cfg;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The control-flow graph of one method. The class name is dotted ("a.b.C"), the method name is
 * name plus descriptor ("foo(I)V"). Nodes keep code order, the first being the entry.
 */
public class CFG {
	private final String className;
	private final String methodName;
	private final Set<Block> nodes = new LinkedHashSet<Block>();
	// Filled by the ICFGMetric implementations.
	public final Map<String, String> metrics = new HashMap<String, String>();

	public CFG(String className, String methodName) {
		this.className = className;
		this.methodName = methodName;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public Set<Block> getNodes() {
		return nodes;
	}

	public int instructionCount() {
		int count = 0;
		for(Block b : nodes) count += b.getInstructions().size();
		return count;
	}
}
