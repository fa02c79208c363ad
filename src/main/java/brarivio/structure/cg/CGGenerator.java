package brarivio.structure.cg;

import soot.jimple.toolkits.callgraph.CallGraph;

public interface CGGenerator {
	/** The call graph reachable from the main(String[]) of the dotted class name given. */
	public CallGraph getCallGraphFromClass(String mainClass);
}
