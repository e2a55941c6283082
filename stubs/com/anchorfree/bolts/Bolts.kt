// Stand-in for the com.anchorfree.bolts task library: aliases of the served bolts-tasks classes.
package com.anchorfree.bolts

typealias Task<T> = bolts.Task<T>
typealias TaskCompletionSource<T> = bolts.TaskCompletionSource<T>
typealias CancellationToken = bolts.CancellationToken
