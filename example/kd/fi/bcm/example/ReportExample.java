package kd.fi.bcm.example;

/**
 * The host's part: loads the example model into the platform stand-in and runs the report jobs, printing what each
 * returns.
 */
public final class ReportExample {

    private ReportExample() {
    }

    public static void main(String[] args) {
        // Each run() reloads the model first, so no job sees data left by another.
        TemplateJobs.run();
        SpecialVarJobs.run();
        CubeJobs.run();
        ExtJobs.run();
    }
}
