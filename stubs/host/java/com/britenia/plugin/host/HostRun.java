// Stand-in for the host program's start: runs a script of host actions (README "Start") and prints each result.
package com.britenia.plugin.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = HostNsd.class)
public class HostRun {
    @Test
    public void script() throws Exception {
        String script = System.getProperty("host.script");
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(script))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            host.print("> " + line);
            host.print(host.exec(line));
        }
    }
}
