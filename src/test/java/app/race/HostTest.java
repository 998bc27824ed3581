package app.race;

import static org.junit.Assert.*;

import org.junit.Test;

public class HostTest {
    @Test
    public void race() throws Exception {
        Host.start();
        RaceCanvas.startRace(Integer.getInteger("track", 0));
        int ticks = 0;
        while (RaceCanvas.raceTick() && ticks < 20000) {
            ticks++;
            if (ticks % 250 == 0) {
                Model p = RaceCanvas.racers[0];
                System.out.println(ticks + " phase " + RaceCanvas.phase + " p " + p.posX + "," + p.posZ + " seg " + p.segment + " st " + p.state + " sp " + p.speed + " h " + p.heading + " laps " + java.util.Arrays.toString(RaceCanvas.laps) + " ai1 " + RaceCanvas.racers[1].posX + "," + RaceCanvas.racers[1].posZ + " seg " + RaceCanvas.racers[1].segment);
            }
        }
        System.out.println("ticks " + ticks + " times " + java.util.Arrays.toString(RaceCanvas.raceTimes) + " pos " + java.util.Arrays.toString(RaceCanvas.racePositions) + " crashes " + RaceCanvas.crashes);
    }
}
