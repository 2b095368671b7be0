package unnamed;

/**
 * Each row of positionsA and positionsB gives nine slot values. Row k of indexSets lists k + 1
 * slot indices, all below 9.
 */
public interface Layouts {
	int[][] positionsA = {
		//  0   1   2   3   4   5   6   7   8
        {11, 24, 37, 11, 25, 37, 11, 24, 37},
        { 8, 20, 31, 13, 25, 36, 17, 29, 40},
        { 6, 15, 24, 15, 24, 34, 24, 34, 42},
        { 9, 13, 18, 20, 24, 29, 32, 36, 41}
    };
	int[][] positionsB = {
		//  0   1   2   3   4   5   6   7   8
        {11, 11, 11, 24, 25, 24, 37, 37, 37},
        {18, 13,  8, 30, 25, 20, 42, 37, 32},
        {24, 14,  5, 33, 24, 14, 42, 33, 24},
        {32, 20,  8, 37, 25, 13, 42, 30, 18}
    };
	
	int[][] indexSets = {
    	{4},
        {0, 8},
        {0, 4, 8},
        {0, 2, 6, 8},
        {0, 2, 4, 6, 8},
        {0, 2, 3, 5, 6, 8}
    };	
}
