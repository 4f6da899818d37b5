/*
 * Benchmarks a model by running a chosen external solver command a given number of times, timing
 * each run in milliseconds and appending the per-run times and their average to a results file.
 * main reads the arguments and hands them to runSolver, which picks a run method by solver key for
 * each run. Every run method starts child processes through startSolver and waits for them, so
 * each timing covers the whole lifetime of the children.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

public class Main {

    private static final String USAGE = "Usage";
    
    private static HashMap<String, String> runInstructions;
    
    
    static {
        runInstructions = new HashMap<String, String>();
        
        runInstructions.put("jacop", "java -cp .:/home/jdoe/Desktop/Master_Thesis/Workspace/Solvers/jacop-4.2.0.jar org.jacop.fz.Fz2jacop -a -s ");
       
        runInstructions.put("gecode", "fzn-gecode -a -s -p 4 ");
        
        runInstructions.put("or","/home/jdoe/Downloads/or-tools-read-only/bin/fz ");
        
        runInstructions.put("cpx", "fzn-cpx ");
    }

    
    public static void main(String[] args) throws IOException, InterruptedException {

        // Arguments are runs, solver key and version, then an optional filter and extras; a
        // non-numeric first argument makes parseInt throw NumberFormatException.
        if(args.length < 3){
            System.out.println("Too few arguments");
            System.out.println(USAGE);
            System.exit(1);
        }
        
        int runs = Integer.parseInt(args[0]);
        String solver = args[1];
        String version = args[2];
        String filter =  null;
        if(args.length >= 4){
            filter = args[3];
        }
        String extras =  null;
        // Extras is read only when exactly five arguments are given, so any further arguments are
        // ignored.
        if(args.length == 5){
            extras = args[4];
        }

        runSolver(solver, filter, version, runs, extras);
    }


    private static void runSolver(String solver, String filter, String version,
                    int runs, String extras) throws IOException, InterruptedException{
        PrintWriter pw = null;
        // FileWriter opens in append mode, so repeated benchmarks with the same settings add to
        // one file; for example runs 5, solver gecode, version 2.0.1 and filter p give the file
        // name 5xgecode_2.0.1_p.
        if(extras != null){
            pw = new PrintWriter(new FileWriter(runs + "x" + solver + "_" + version
                            + "_" + filter + "_" + extras, true));
        }
        else{
            pw = new PrintWriter(new FileWriter(runs + "x" + solver + "_" + version
                        + (filter == null ? "" : "_" + filter), true));
        }
        
        System.out.println(runs);
        
        long[] times = new long[runs];
        
        for(int i = 0; i < runs; i++){
            long startTime = System.currentTimeMillis();
            
            // A solver key that matches no case starts no process, so that run records only timing
            // overhead.
            switch(solver){
                case("jacop"): runJacop(); break;
                case("gecode"): runGecode(); break;
                case("or"): runOR(); break;
                case("cpx") : runOpturion(); break;
            }
            Thread.sleep(1000);
            
            long stopTime = System.currentTimeMillis();
            // the pause after each run is not counted
            times[i] = stopTime - startTime - 1000;
            System.out.println("" + i + ": " + times[i]);
        } 
        
        //print the array of times to file
        for(int i = 0; i < runs; i++){
            // Results are written only after all runs have finished, so file output falls outside
            // the timed intervals.
            pw.println("" + i + ": " + times[i]);
        }
        
        //print the average time to file
        pw.println("Average: " + getAverageTime(times));
        
        pw.close();
    }
    
    /**
     * Builds a .fzn file name, for example solver jacop, version 1.6, filter pd and extras x give
     * jacop_16_predf_domf_x.fzn; an unknown version or filter exits with status 1 before
     * returning.
     */
    private static String getFznFileName(String solver, String filter, String version, int runs,
            String extras) {
        String fznFile = solver + "_";
        
        switch(version){
            case("1.6"):
                fznFile += "16"; break;
            case("2.0.1") :
                fznFile += "201"; break;
                
            default: System.out.println("Unknown version: " + version);
                     System.out.println(USAGE);
                     System.exit(1);
        }
        
        if(filter != null){
            switch(filter){
                case("p") :
                    fznFile += "_predf"; break;
                case("d") :
                    fznFile += "_domf"; break;
                case ("pd") :
                    fznFile += "_predf_domf"; break;
                
                default : System.out.println("Unknown filter: " + filter);
                          System.out.println(USAGE);
                          System.exit(1);
            }
        }
        
        if(extras != null){
            fznFile += "_" + extras;
        }
        
        fznFile += ".fzn";
     
        return fznFile;
    }
    

    /**
     * Sums all times and divides as integers, so the result is truncated: 1500 and 2501 give 4001
     * / 2 = 2000. An empty array makes the division throw ArithmeticException.
     */
    private static int getAverageTime(long[] times){
        int t = 0;
        for(long time : times){
            t += time;
        }
         return t / times.length;
    }
    
    // The solver's output is discarded, so that a child printing much never blocks on a full pipe.
    private static Process startSolver(String command) throws IOException{
        // Splitting on single spaces does no quoting, so no argument may contain a space; stderr
        // is merged into stdout, so both streams are discarded.
        return new ProcessBuilder(command.split(" ")).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
    
    private static void runJacop() throws InterruptedException, IOException{
        // waitFor keeps the two commands strictly in sequence, so the second, which reads
        // model.fzn, starts only after the first has exited.
        Process p = startSolver("mzn2fzn -G jacop model.mzn XML/xml_in_minizinc.dzn");
        p.waitFor();
        p = startSolver("java -Xprof -cp .:/home/jdoe/Desktop/Master_Thesis/Workspace/Solvers/jacop-4.2.0.jar org.jacop.fz.Fz2jacop -a -s model.fzn");
        p.waitFor();
    }
    
    private static void runOR() throws InterruptedException, IOException{
        // Relative file names here resolve against the working directory that the child inherits
        // from this JVM.
        Process p = startSolver("mzn-or -k -a -p 4 model.mzn XML/xml_in_minizinc.dzn");
        p.waitFor();
    }
    
    private static void runGecode() throws InterruptedException, IOException{
        Process p = startSolver("mzn-gecode -a -s -k -p 4 model.mzn XML/xml_in_minizinc.dzn");
        p.waitFor();
    }
    
    private static void runOpturion() throws InterruptedException, IOException{
        Process p = startSolver("mzn-cpx -k model.mzn XML/xml_in_minizinc.dzn");
        p.waitFor();
    }
}
