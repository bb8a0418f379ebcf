// Stand-in for the host platform (kd.bos): a progress bar the runner polls.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private boolean running;
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) { listen("progress", listener); }

    public void start() { running = true; }

    public void stop() { running = false; }

    public void run(boolean run) { running = run; }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public boolean isRunning() { return running; }

    public int getPercent() { return percent; }

    public String getText() { return text; }
}
