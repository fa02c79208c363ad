package brarivio.structure.cfg;

import java.util.Set;

/**
 * Gives the CFGs of methods, looked up by dotted class name and by method name plus descriptor.
 */
public interface CFGGenerator {
	public CFG getCFG(gov.nasa.jpf.vm.Instruction instr) throws CFGBuildException;

	public CFG getCFG(String className, String methodName) throws CFGBuildException;

	public Set<CFG> generateClassCFGs(String className) throws CFGBuildException;

	public Set<CFG> getCFGsForClass(String className);

	public Set<CFG> getAllGeneratedCFGs();

	public boolean hasCFG(String className, String methodName);
}
