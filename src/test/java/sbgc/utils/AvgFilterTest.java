/*
 * Checks AvgFilter's first-sample and running-update rule.
 */
package sbgc.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AvgFilterTest
{
	@Test
	public void firstSampleSetsTheAverageAndEachNextMovesItByTheFactor()
	{
		AvgFilter filter = new AvgFilter(5.0F);
		filter.addData(1000);
		assertEquals(1000, filter.res(), 0);
		filter.addData(1010);
		// 1000 + (1010 - 1000) / 5 = 1002.
		assertEquals(1002, filter.res(), 0.001);
	}
}
