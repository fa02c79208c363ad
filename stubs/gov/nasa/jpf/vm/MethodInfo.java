// Stand-in for Java PathFinder's MethodInfo, which no registry serves: only the members this
// library calls. Java PathFinder is the host program that hands the library its instructions.
package gov.nasa.jpf.vm;

public class MethodInfo {
	private final String clsName;
	private final String name;
	private final String desc;

	// The class name is dotted ("a.b.C"), the descriptor a JVM one ("(I)V").
	public MethodInfo(String className, String name, String desc) {
		this.clsName = className;
		this.name = name;
		this.desc = desc;
	}

	public String getClassName() {
		return clsName;
	}

	// "a.b.C.foo"
	public String getBaseName() {
		return clsName + "." + name;
	}

	// "a.b.C.foo(I)V"
	public String getFullName() {
		return getBaseName() + desc;
	}
}
