#!/usr/bin/perl
# Stand-in for the daemon's own command-line script bin/tfactl.pl, written for this project; the
# Java code runs it by path as `<perl> <home>/bin/tfactl.pl availability <type> [<time zone>]`.
# It appends its arguments to <home>/stubdata/tfactl.pl.calls. For `availability <type>` it takes
# the records the tester wrote in <home>/stubdata/availability_<type>.json (a JSON array of
# objects), gives a record without a "timestamp" the time of this call (yyyyMMddHHmmssSSS, local
# time), writes them to a new JSON file under <home>/output and prints
# `JsonFile to generate <file>`. Without a records file it prints nothing on its standard output.
use strict;
use warnings;
use Cwd qw(abs_path);
use File::Basename qw(dirname);
use JSON::PP;
use POSIX qw(strftime);
use Time::HiRes qw(gettimeofday);

my $home = dirname(dirname(abs_path($0)));
mkdir "$home/stubdata";
open(my $calls, '>>', "$home/stubdata/tfactl.pl.calls") or die "cannot record the call: $!";
print $calls join(' ', @ARGV), "\n";
close $calls;

exit 0 unless @ARGV >= 2 && $ARGV[0] eq 'availability';
my $type = $ARGV[1];
my $data = "$home/stubdata/availability_$type.json";
if (! -r $data) {
    print STDERR "tfactl.pl stand-in: no records in $data\n";
    exit 0;
}
open(my $in, '<', $data) or die "cannot read $data: $!";
my $records = decode_json(do { local $/; <$in> });
close $in;

my ($sec, $usec) = gettimeofday();
my $now = strftime('%Y%m%d%H%M%S', localtime($sec)) . sprintf('%03d', $usec / 1000);
for my $record (@$records) {
    $record->{timestamp} = $now unless defined $record->{timestamp};
}
mkdir "$home/output";
my $out = "$home/output/availability_${type}_$$.json";
open(my $json, '>', $out) or die "cannot write $out: $!";
print $json encode_json($records);
close $json;
print "JsonFile to generate $out\n";
