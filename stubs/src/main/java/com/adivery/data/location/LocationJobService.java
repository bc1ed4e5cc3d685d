// Stand-in for the data collector's location job, so that Adivery2 can schedule it (job id 1001) without the
// collector artifact: each run finishes at once.
package com.adivery.data.location;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class LocationJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
