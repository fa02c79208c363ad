package brarivio.structure.cfg;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import brarivio.structure.serialize.JsonSerializer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Records call dependencies between cached CFGs. Iteration yields them in the order build found
 * them.
 */
public class InterDepCFGs implements Iterable<InterDepCFGs.Dependency>{
	
	public static class DependencyLeg {
		private final String className;
		private final String methodName;
		private final int instructionIdx;
		
		public DependencyLeg(CFG cfg, Instruction instruction){
			this.className = cfg.getClassName();
			this.methodName = cfg.getMethodName();
			// An index of -1 means the dependency is only at method level.
			this.instructionIdx = (instruction==null) ? -1 : instruction.getInstructionIndex();
			//this means there is no intra-procedure controlflow dependency on a unique instructions index, but it is still inter-procedurally dependent at the method level
		}

		public DependencyLeg(String className, String methodName, int instructionIdx){
			this.className = className;
			this.methodName = methodName;
			this.instructionIdx = instructionIdx;
		}
	}
	
	public static class Dependency {
		private final DependencyLeg invoker;
		private final DependencyLeg invoked;
		public Dependency(DependencyLeg invoker, DependencyLeg invoked) {
			this.invoked = invoked;
			this.invoker = invoker;
		}
		public DependencyLeg getInvoker() {
			return invoker;
		}
		public DependencyLeg getInvoked() {
			return invoked;
		}
		


	}
	
	private final CachingCFGGenerator collection;
	private List<Dependency> dependencies = new ArrayList<>();
	private final static Logger logger = Logger.getLogger(InterDepCFGs.class.getName());

	public InterDepCFGs(CachingCFGGenerator collection) {
		this.collection = collection;

		// With false, only calls into methods that are already cached are recorded. Each build
		// call appends to the list, so calling it again duplicates entries.
		build(false);
	}

	/**
	 * builds the inter-procedural dependency graph
	 * @param buildDeps whether all CFGs for every method invocation in the CFG should be built or not, as opposed to just noting the target invoked method
	 */
	public void build(boolean buildDeps){

		// getAllGeneratedCFGs returns a new set, so CFGs that getCFG adds during this loop do not
		// disturb it and are not scanned themselves.
		for (CFG cfg : collection.getAllGeneratedCFGs()){
			
			for(Block b: cfg.getNodes()){
				for(InvokeInstruction i: b.getInvokeInstructions()){
					//if an invoked method is included in the CFG package, we know there is an interdependency.
					
					//we don't actually have to build the whole CFG, since it will be stored in statically here anyway
					if(collection.hasCFG(i.getClassName().replace("/", "."), i.getInvokedMethodName()+i.getMethodDescriptor())){
						// The invoked side gets -1 because the dependency targets the whole
						// method.
						dependencies.add(new Dependency(new DependencyLeg(cfg.getClassName(), cfg.getMethodName(), i.getInstructionIndex()), new DependencyLeg(i.getClassName().replace("/", "."), i.getInvokedMethodName()+i.getMethodDescriptor(), -1)));
					
					//if it is not stored statically, investigate whether some class in the classpath, or jars on the classpath have the same invoked method, and track the path to it if it came from the "Inter" CFG collection.
					}else{
						CFG targetCFG = null;
						try {
							// When buildDeps is false nothing is generated, so this branch records
							// nothing.
							targetCFG = buildDeps ? collection.getCFG(i.getClassName().replace("/", "."), i.getInvokedMethodName()+i.getMethodDescriptor()) : null;
						} catch (CFGBuildException e) {
							logger.severe(e.getMessage());
						}
						
						Instruction targetInstruction = null;
						
						if(targetCFG!=null) {
							dependencies.add(new Dependency(new DependencyLeg(cfg, i), new DependencyLeg(targetCFG, targetInstruction)));
						}
					}
					
				}
			}
			
		}
	}
	
	@Override
	public Iterator<Dependency> iterator() {
		return dependencies.iterator();
	}
	
	public CachingCFGGenerator getCollection(){
		return this.collection;
	}
	

	/**
	 * The writer and the serializer share one stream, so the writer is flushed before each direct
	 * write to keep the output in order: {"CFG":[...],"CG":[...]}. The stream is left open.
	 */
	public void writeJSON(OutputStream os) throws FileNotFoundException, IOException{
		JsonSerializer json = new JsonSerializer.CFGJsonSerializer();
		PrintWriter writer=new PrintWriter(os);
		writer.append("{\n\"CFG\":");
		writer.flush();
		json.serialize(collection.getAllGeneratedCFGs().toArray(new CFG[collection.getAllGeneratedCFGs().size()]), os);
		writer.append(",");
		writer.append("\"CG\":");
		writer.flush();
		Gson gson = new GsonBuilder().create();
		writer.append(gson.toJson(dependencies.toArray(new Dependency[dependencies.size()])));
		writer.append("}");
		writer.flush();
	}
	public String getJSON(){
		JsonSerializer json = new JsonSerializer.CFGJsonSerializer();
		Gson gson = new Gson();
		// Builds in memory the same layout that writeJSON writes.
		String cfg = "{\n\"CFG\":"+json.serialize(collection.getAllGeneratedCFGs().toArray(new CFG[collection.getAllGeneratedCFGs().size()]))+",";
		String cg = "\"CG\":"+gson.toJson(dependencies.toArray(new Dependency[dependencies.size()]))+"}";
		return (cfg+cg);

	}
	
	static class JsonOutput{
		CachingCFGGenerator ControlFlowGraphs;
		Dependency[] CallGraphs;
	}
}
