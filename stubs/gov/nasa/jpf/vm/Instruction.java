// Stand-in for Java PathFinder's Instruction, which no registry serves: only the member this
// library calls.
package gov.nasa.jpf.vm;

public class Instruction {
	private final MethodInfo mi;

	public Instruction(MethodInfo mi) {
		this.mi = mi;
	}

	public MethodInfo getMethodInfo() {
		return mi;
	}
}
