package com.ixdevia.student.spike.ask
