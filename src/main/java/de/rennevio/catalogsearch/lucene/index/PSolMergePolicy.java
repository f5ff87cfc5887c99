/*
 * Extends the doc-count merge policy so forced-deletes merges happen only when total pending
 * deletions across all segments exceed a threshold, 100 by default. Otherwise it returns null,
 * meaning no merge.
 */
package de.rennevio.catalogsearch.lucene.index;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentInfos;

public class PSolMergePolicy extends LogDocMergePolicy {
    private int maxNumDeletedDocuments = 100;

    /**
     * Package-private, so only code in this package can change the threshold.
     */
    void setMaxNumDeleteDocuments(int max) {
        this.maxNumDeletedDocuments = max;
    }

    @Override
    public MergePolicy.MergeSpecification findForcedDeletesMerges(SegmentInfos segmentInfos, MergePolicy.MergeContext mergeContext) throws IOException {
        int delCount = 0;
        List<SegmentCommitInfo> segments = segmentInfos.asList();
        for (SegmentCommitInfo info : segments) {
            delCount += mergeContext.numDeletesToMerge(info);
        }

        // Strictly greater: 100 deletions give no merge, 101 delegates to the parent policy.
        if (delCount > maxNumDeletedDocuments) {
            return super.findForcedDeletesMerges(segmentInfos, mergeContext);
        }

        return null;
    }
}
