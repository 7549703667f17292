import com.zalvarex.appgenerator.LiveResearch;

/** Runs LiveResearch.research with appName, prompt, topicKey and popularApps from the command line. */
public class ResearchExample {
    public static void main(String[] args) {
        System.out.println(LiveResearch.research(args[0], args[1], args[2], args[3]).toString(2));
    }
}
