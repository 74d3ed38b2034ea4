package com.ixdevia.student.spike.learn.bookdata

// The delivered files plus the raw release JSON.
class DeliveredFiles(val files: PaperFiles, val releaseJson: ByteArray)
